package draledor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
 * The multi-slider
 */
public class clMultiSlider extends JPanel {

    // Small spaces in the slider
    static final int YSHIFT = 10;
    private static final int XSHIFT = 20;
    private static final int SLIDERYSHIFT = 3;
    private static final int SLIDERXSHIFT = 6;
    /**
     * Selected sliders are drawn twice as wide.
     */
    private static final int SLIDERSELXSHIFT = 2 * SLIDERXSHIFT;
    // The shift from the line in the slider to the slider polygons
    private static final int DISTLINESLIDER = 4;
    private int gran = 0;
    /**
     * Source of slider ids. It is only incremented, so ids are never reused and a color stays tied
     * to one slider.
     */
    private int counter = 0;
    /**
     * Slider id to triangle: ypoints[0] is the tip at the slider's y, and ypoints[1] and [2] lie
     * SLIDERYSHIFT above and below it.
     */
    private TreeMap<Integer, Polygon> slider = new TreeMap<Integer, Polygon>();
    private Integer selIndex = null;
    private String cmd = "";

    private class MoLi extends MouseAdapter {

        private Polygon dragged = null;
        private Polygon selected = null;
        // Limit for the slider location
        private int topBorder = DISTLINESLIDER;
        /**
         * getHeight() is still 0 when this is built, so mousePressed and mouseReleased set the
         * real bound.
         */
        private int bottomBorder = getHeight() - DISTLINESLIDER;

        public MoLi() {
        }

        /**
         * A left click on free space adds and selects a slider, and a left click on a slider
         * selects it. A right click deletes the slider under the pointer. The action fires for
         * every click.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            // Draw slider
            if (e.getButton() == MouseEvent.BUTTON1 &&
                getSlider(e.getY()) == null) {
                addSlider(e.getY());

                setSelection(e);
            } // Check that no new slider is drawn but selection is changed
            else if (e.getButton() == MouseEvent.BUTTON1 &&
                     getSlider(e.getY()) != null) {
                setSelection(e);
            } // Delete slider
            else if (e.getButton() == MouseEvent.BUTTON3) {
                Map.Entry<Integer, Polygon> entry = getSlider(e.getY());
                // Check if a slider could be found
                if (entry != null) {
                    // Clear the selection if the removed polygon was selected
                    if (slider.get(entry.getKey()).equals(this.selected)) {
                        this.selected = null;
                        selIndex = null;
                    }

                    slider.remove(entry.getKey());
                }
            }


            // Fire "Actions" for mapping of colors
            fireActionPerformed();

            repaint();
        }

        /**
         * Precondition: a slider lies under e's y, otherwise entry is null and this throws. Both
         * callers ensure it.
         */
        private void setSelection(MouseEvent e) {
            // Reset the old selection
            if (this.selected != null) {
                int sx = clMultiSlider.XSHIFT + clMultiSlider.DISTLINESLIDER;
                this.selected.xpoints = new int[]{sx, sx + clMultiSlider.SLIDERXSHIFT, sx + clMultiSlider.SLIDERXSHIFT};
            }

            // New selection
            Map.Entry<Integer, Polygon> entry = getSlider(e.getY());
            selIndex = entry.getKey();

            this.selected = entry.getValue();
            int sx = clMultiSlider.XSHIFT + clMultiSlider.DISTLINESLIDER;
            this.selected.xpoints = new int[]{sx, sx + SLIDERSELXSHIFT, sx + SLIDERSELXSHIFT};
        }

        /**
         * The tip follows the pointer only while it stays SLIDERXSHIFT clear of the neighbours
         * found in mousePressed. Beyond that the slider stays put, so sliders keep their order.
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            // Left mouse button
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Selection elements
                if (this.dragged != null &&
                    e.getY() >= this.topBorder + SLIDERXSHIFT &&
                    e.getY() <= this.bottomBorder - SLIDERXSHIFT) {
                    this.dragged.translate(0, e.getY() - this.dragged.ypoints[0]);

                    // Repaint
                    repaint();

                    // Fire action
                    fireActionPerformed();
                }
            }
        }

        /**
         * Narrows topBorder and bottomBorder to the tips of the nearest sliders above and below
         * the grabbed one.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Get slider
            Map.Entry<Integer, Polygon> entry = getSlider(e.getY());
            // The height is known only once the slider is shown
            this.bottomBorder = getHeight() - DISTLINESLIDER;

            if (entry != null) {
                this.dragged = getSlider(e.getY()).getValue();

                // Set y boundaries
                int y = this.dragged.ypoints[0];

                // Ids run from 0 to counter-1. Deleted ids give null and are skipped, and sliders
                // at the same y do not count.
                for (int i = 0; i < counter; i++) {
                    Polygon tmp = slider.get(i);

                    // if slider found check its position 
                    if (tmp != null && !tmp.equals(this.dragged)) {
                        // Subtract from current y to get correct difference and change boundaries
                        int dy = slider.get(i).ypoints[0] - y;

                        if (dy < 0 && slider.get(i).ypoints[0] >= this.topBorder) {
                            this.topBorder = slider.get(i).ypoints[0];
                        }

                        if (dy > 0 && slider.get(i).ypoints[0] <= this.bottomBorder) {
                            this.bottomBorder = slider.get(i).ypoints[0];
                        }
                    }
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            this.dragged = null;
            this.topBorder = DISTLINESLIDER;
            this.bottomBorder = getHeight() - DISTLINESLIDER;

        }
    }

    public clMultiSlider(int granularity) {
        // Store the granularity
        this.gran = granularity;

        // Listeners
        MoLi ml = new MoLi();
        this.addMouseListener(ml);
        this.addMouseMotionListener(ml);
    }

    /**
     * Hit test on y only: ypos must lie within the tip ±SLIDERYSHIFT. Overlapping sliders yield
     * the lowest id.
     */
    private Map.Entry<Integer, Polygon> getSlider(int ypos) {
        Polygon tmp = null;
        Integer index = null;
        // Iterate over all Polygons
        Iterator<Integer> iter = slider.keySet().iterator();

        while (iter.hasNext()) {
            index = iter.next();

            tmp = slider.get(index);

            // Checks if point in poly only concerning the y-coordinate
            if (tmp.ypoints[1] <= ypos && tmp.ypoints[2] >= ypos) {
                return slider.ceilingEntry(index);
            }
        }

        return null;
    }

    private void addSlider(int ypos) {
        // Slider arrow
        int sx = XSHIFT + clMultiSlider.DISTLINESLIDER;
        int[] px = {sx, sx + SLIDERXSHIFT, sx + SLIDERXSHIFT};
        int[] py = {ypos, ypos - SLIDERYSHIFT, ypos + SLIDERYSHIFT};

        // Create the new slider and add it to the progressbar
        this.slider.put(counter++, new Polygon(px, py, 3));
    }

    /**
     * Returns {slider id, position}, or null without a selection. Position maps the tip's y from
     * YSHIFT..height-YSHIFT onto 0..gran-1 in floating point: height 420, gran 256 and a tip at
     * 210 give 200*255/400 = 127.5, rounded to 128.
     */
    public int[] getCurrentSelection() {
        if (this.selIndex == null) {
            return null;
        }

        // Calculate value
        int value =
                (int) Math.round((double) ((this.slider.get(this.selIndex).ypoints[0] - YSHIFT) *
                                  (this.gran - 1)) / (this.getHeight() - 2 * YSHIFT));

        // Proper return structure
        return new int[]{this.selIndex, value};
    }

    /**
     * Same mapping as getCurrentSelection for every slider, keyed by id.
     */
    public TreeMap<Integer, Integer> getSliders() {
        Integer index = null;
        Iterator<Integer> iter = this.slider.keySet().iterator();

        TreeMap<Integer, Integer> connect = new TreeMap<Integer, Integer>();

        while (iter.hasNext()) {
            index = iter.next();

            // Calculates the real values for the given slider
            int value =
                    (int) Math.round((double) ((this.slider.get(index).ypoints[0] - YSHIFT) *
                                      (this.gran - 1)) / (this.getHeight() - 2 * YSHIFT));

            connect.put(index, value);
        }

        return connect;
    }

    /**
     * Pixel positions stay the same, and the fired action lets listeners recompute positions for
     * the new range.
     */
    public void setGranularity(int granularity) {
        this.gran = granularity;

        fireActionPerformed();
    }

    /**
     * The two end sliders are made here because the height is known only when painting. They are
     * made again whenever all sliders were deleted, and they map to 0 and gran-1. No action fires
     * for them.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Draw vertical line
        g.setColor(Color.darkGray);
        g.fillRect(XSHIFT, YSHIFT, 2, this.getHeight() - 2 * YSHIFT);

        // Initialize first slider (first and last, but draw them both in one)
        if (this.slider.size() == 0) {
            // Slider arrow
            int sx = XSHIFT + clMultiSlider.DISTLINESLIDER;
            int sy = YSHIFT;
            int[] px = {sx, sx + SLIDERXSHIFT, sx + SLIDERXSHIFT};
            int[] py = {sy, sy - SLIDERYSHIFT, sy + SLIDERYSHIFT};

            // Create the new slider and add it to the progressbar
            this.slider.put(counter++, new Polygon(px, py, 3));

            // Do the last one
            sy = this.getHeight() - clMultiSlider.YSHIFT;
            py = new int[]{sy, sy - SLIDERYSHIFT, sy + SLIDERYSHIFT};

            // Create the new slider and add it to the progressbar
            this.slider.put(counter++, new Polygon(px, py, 3));
        }

        // Draw all Polygons
        Iterator<Integer> iter = slider.keySet().iterator();
        while (iter.hasNext()) {
            g.drawPolygon(slider.get(iter.next()));
        }
    }

    public void setActionCommand(String actionCommand) {
        this.cmd = actionCommand;
    }

    public String getActionCommand() {
        return this.cmd;
    }

    public void addActionListener(ActionListener l) {
        this.listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        this.listenerList.remove(ActionListener.class, l);
    }

    // Notify all listeners that have registered interest for
    // notification on this event type.  The event instance 
    // is lazily created.
    protected void fireActionPerformed() {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listenerList.getListenerList();
        // Process the listeners last to first
        ActionEvent e = null;
        // listenerList holds (class, listener) pairs, hence the step of 2 and the listener at i +
        // 1.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // Lazily create the event:
                if (e == null) {
                    String actionCommand = getActionCommand();
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                        actionCommand,
                                        System.currentTimeMillis(),
                                        ActionEvent.SHIFT_MASK);
                }
                ((ActionListener)listeners[i + 1]).actionPerformed(e);
            }
        }
    }
}
