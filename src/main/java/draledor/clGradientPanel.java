package draledor;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.DataBuffer;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Shows the color table as a 1-pixel-wide image with one row per entry, scaled to the panel when
 * painted. The image height is the granularity, so that must be at least 1.
 */
public class clGradientPanel extends JPanel {

    private int gran = 0;

    private BufferedImage gradientImage = null;

    private TreeMap<Integer, Color> divisions = new TreeMap<Integer, Color>();

    public clGradientPanel(int granularity) {
        this.gran = granularity;

        this.gradientImage = new BufferedImage(1, this.gran, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * iDiv maps slider id to position and colDiv maps slider id to color. Only colored ids are
     * converted, and each must be in iDiv. Ids sharing a position keep the color of the higher id.
     */
    public void setDivisions(TreeMap<Integer, Integer> iDiv,
                             TreeMap<Integer, Color> colDiv) {
        this.divisions = new TreeMap<Integer, Color>();
        // Necessary conversion
        Iterator<Integer> iter = colDiv.keySet().iterator();
        Integer index = null;
        while (iter.hasNext()) {
            index = iter.next();
            this.divisions.put(iDiv.get(index), colDiv.get(index));
        }
        this.paintGradient();

        this.repaint();
    }

    public void setGranularity(int granularity) {
        this.gran = granularity;
        this.paintGradient();

        this.repaint();
    }

    // Returns the color table generated as int where the first byte is ignored
    public int[] getColorTable() {
        int[] table = new int[this.gran];

        // Redraws rather than reading gradientImage, which paint may have replaced with a scaled
        // copy. TYPE_INT_RGB holds one int per pixel, so there are exactly gran entries.
        DataBuffer db =
                this.paintGradient().getRaster().getDataBuffer();

        for (int j = 0; j < db.getSize(); j++) {
            table[j] = db.getElem(0, j);
        }

        return table;
    }

    /**
     * Starts from black unless a division sits at 0, and fades to black at gran-1 after the last
     * division. E.g. gran 256 with {100: white}: rows 0-100 go black to white, 100-255 white to
     * black.
     */
    private BufferedImage paintGradient() {
        // Create new Image
        this.gradientImage =
                new BufferedImage(1, this.gran, BufferedImage.TYPE_INT_RGB);

        // Get graphics of gradientImage
        Graphics2D g2d = this.gradientImage.createGraphics();

        // Draw the gradient
        Iterator<Integer> iter = this.divisions.keySet().iterator();

        Integer value = 0;
        Color colValue = Color.black;
        Color tmpValue = Color.black;
        int index = 0;

        while (iter.hasNext()) {
            // Get next value
            value = iter.next();
            // Get next color value
            colValue = this.divisions.get(value);
            // Check that case when the first color is black, but start doesn't need to start with it
            if (index == 0 && value.intValue() > 0) {
                g2d.setPaint(new GradientPaint(0.0f, 0.0f,
                                               Color.black,
                                               0.0f, value, colValue));
                g2d.fillRect(0, 0, 10, value);

                tmpValue = colValue;
                index = value;

                continue;
            }
            // Check that case when we get the step to 0 in a loop
            else if (index == 0 && value.intValue() == 0) {
                // A division at 0 becomes the start color. A lone one falls through to the tail
                // fill.
                tmpValue = colValue;

                if (!iter.hasNext()) {
                    break;
                }

                // Get the next value
                value = iter.next();
                // Get the next color
                colValue = this.divisions.get(value);
            }

            // Do actual gradient on the image
            g2d.setPaint(new GradientPaint(0.0f, index,
                                           tmpValue,
                                           0.0f, value, colValue));
            // The rect runs past value, and the next segment, drawn later, covers the overrun.
            g2d.fillRect(0, index, 10, value);

            // Update values for the loop
            tmpValue = colValue;
            index = value;
        }

        // Fill the remaining part up to the end with a gradient to black
        if (index < this.gran) {
            g2d.setPaint(new GradientPaint(0.0f, index,
                                           tmpValue,
                                           0.0f, this.gran - 1, Color.black));
            g2d.fillRect(0, index, 10, this.gran - 1);
        }

        return this.gradientImage;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Scale gradientImage if necessary
        if (this.gradientImage.getWidth() != this.getWidth()) {
            // x scales to the panel width and y to its height minus both YSHIFT margins, so the
            // rows line up with the slider's end positions. Height 420 and gran 256 give 400/256 =
            // 1.5625.
            BufferedImageOp scaleOP =
                    new AffineTransformOp(
                            AffineTransform.getScaleInstance((double) this.getWidth() / this.gradientImage.getWidth(), (double) (this.getHeight() - 2 * clMultiSlider.YSHIFT) / this.gradientImage.getHeight()), AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            this.gradientImage = scaleOP.filter(this.gradientImage, null);
        }

        // Draw Gradient
        g.drawImage(this.gradientImage, 0, clMultiSlider.YSHIFT, this);
    }
}
