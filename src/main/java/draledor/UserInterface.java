package draledor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main Class of the application
 */
public class UserInterface extends JFrame implements ChangeListener, ActionListener {
    /*
     * Components of this application
     */
    private JLabel jlLength = new JLabel("Length:");
    private JSpinner jsLength = null;
    /**
     * Starts at 256 to match the granularity the panel and slider are built with. The minimum of 1
     * keeps the gradient image at least one row high.
     */
    private SpinnerNumberModel model = new SpinnerNumberModel(256, 1, Integer.MAX_VALUE, 1);
    private JButton jbExit = new JButton("Exit");
    private JButton jbLoad = new JButton("Load");
    private JButton jbSave = new JButton("Save");
    private clGradientPanel colortable = new clGradientPanel(256);
    private clMultiSlider slider = new clMultiSlider(256);
    private JColorChooser jcc = new JColorChooser();
    // Saves divisions
    private TreeMap<Integer, Color> colMapping = new TreeMap<Integer, Color>();
    /**
     * Slider id to color-table position, refreshed on every "Change" from the slider and null
     * before the first one. A selection only comes from a click, which fires "Change", so this is
     * set by the time a color is picked.
     */
    private TreeMap<Integer, Integer> iMapping = null;

    // Spin button listener
    private class LengthListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            // Set the granularity of the gradient panel and the slider
            colortable.setGranularity(model.getNumber().intValue());
            // The panel goes first because the slider's call fires "Change", which recomputes
            // positions with the new granularity and redraws the panel, so the panel must already
            // hold it.
            slider.setGranularity(model.getNumber().intValue());
        }
    }

    // Constructor 
    public UserInterface() {
        // Give it a title
        this.setTitle("draleDor");
        // Create the grid bag layout
        GridBagLayout gbl = new GridBagLayout();
        this.setLayout(gbl);
        // Create the spinbutton
        jsLength = new JSpinner(model);
        //Exit on close
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        //Window size
        this.setPreferredSize(new Dimension(900, 450));
        // Spinbutton size
        jsLength.setPreferredSize(new Dimension(100, 25));
        // Place the components
        place(jlLength, gbl, 0, 0, 1, 1);
        place(jsLength, gbl, 1, 0, 1, 1);
        place(colortable, gbl, 0, 1, 1, 8);
        place(slider, gbl, 1, 1, 1, 8);
        place(jbSave, gbl, 0, 9, 1, 1);
        place(jcc, gbl, 2, 0, 4, 9);
        // Pack and show the window
        this.pack();
        this.setVisible(true);
        jbSave.addActionListener(this);
        jbSave.setActionCommand("Save");
        jsLength.addChangeListener(new LengthListener());
        jcc.getSelectionModel().addChangeListener(this);
        slider.addActionListener(this);
        slider.setActionCommand("Change");
    }

    // Places a component to the grid bag layout
    private void place(JComponent comp, GridBagLayout gblayout, int x, int y, int wx, int wy) {
        // With zero weights, cells keep their preferred size and extra window space is not shared
        // out. BOTH only stretches a component within its own cell.
        GridBagConstraints c = new GridBagConstraints(x, y, wx, wy, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        gblayout.setConstraints(comp, c);
        this.add(comp);
    }

    // Saves the color table to a file specified by the filename
    private void writeColorTable(String filename) {
        // The chosen name always gets ".csv" appended. Fields are tab-separated, one row per table
        // entry.
        try {
            // Create a writer
            FileWriter fw = new FileWriter(filename + ".csv");
            // Get the color table
            int[] ct = this.colortable.getColorTable();
            // Additional variables
            int red = 0;
            int green = 0;
            int blue = 0;
            // Write the header and all the values
            fw.write("Index\tRed\tGreen\tBlue\n");
            for (int i = 0; i < ct.length; i++) {
                // Entries are packed as 0x00RRGGBB: the left shift drops the higher bytes and the
                // unsigned right shift keeps one. E.g. 0x00FF8040 gives red 255, green 128, blue
                // 64.
                red = ct[i] << 8 >>> 24;
                green = ct[i] << 16 >>> 24;
                blue = ct[i] << 24 >>> 24;
                fw.write(i + "\t" + red + "\t" + green + "\t" + blue + "\n");
            }
            // Close the filewriter
            fw.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(UserInterface.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(UserInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Create the user interface
        new UserInterface();
    }

    // Color chooser
    @Override
    public void stateChanged(ChangeEvent e) {
        // If currently no slider is selected leave
        if (slider.getCurrentSelection() == null) {
            return;
        }
        // Save the new division
        this.colMapping.put(slider.getCurrentSelection()[0], this.jcc.getColor());
        // Fire the changes
        this.colortable.setDivisions(this.iMapping, this.colMapping);
    }

    // Slider changes
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Change")) {
            // Get new divisions
            this.iMapping = slider.getSliders();
            // Drop colors of sliders that no longer exist
            Iterator<Integer> iter = colMapping.keySet().iterator();
            // setDivisions looks up each colored id in iMapping, and a deleted id would give a
            // null position, which its TreeMap rejects.
            while (iter.hasNext()) {
                Integer i = iter.next();
                if (!iMapping.containsKey(i)) {
                    iter.remove();
                }
            }
            // Redraw
            this.colortable.setDivisions(iMapping, colMapping);
        } else if (e.getActionCommand().equals("Save")) {
            // Choose a file to write to
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showSaveDialog(this);

            // Save only if file is chosen
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                this.writeColorTable(fc.getSelectedFile().toString());
            }
        } else // Not supported
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
