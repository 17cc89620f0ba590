/*
 * Drives the draleDor window end to end. It builds a UserInterface, finds its slider, gradient
 * panel and colour chooser in the component tree, then feeds them synthetic mouse events and
 * chooser colours. Each test reads the outcome back from the slider's stop map and the panel's
 * colour table. Most Swing calls go through edt, which runs a callable on the event dispatch
 * thread and waits for it, so events and reads happen in order. start waits for the first two
 * stops before a test runs, and stop disposes of the window afterwards.
 */
package draledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs the jobs on the window as main builds it (needs a display, e.g. xvfb-run)
 */
public class UserInterfaceTest {

    /**
     * Gives each test a fresh directory for save files, and removes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UserInterface ui = null;
    private clMultiSlider slider = null;
    private clGradientPanel colortable = null;
    private JColorChooser jcc = null;
    /**
     * Slider height in pixels, read once after the first paint; the tests show that y = 10 and y =
     * h - 10 hit the top stop (value 0) and the bottom stop (value 255), while h / 2 hits empty
     * track.
     */
    private int h = 0;

    @Before
    public void start() throws Exception {
        this.ui = edt(() -> new UserInterface());
        this.slider = part(this.ui.getContentPane(), clMultiSlider.class);
        this.colortable = part(this.ui.getContentPane(), clGradientPanel.class);
        this.jcc = part(this.ui.getContentPane(), JColorChooser.class);
        // Wait for the first paint, which makes the first two stops
        for (int i = 0; i < 100 && edt(() -> this.slider.getSliders().size()) < 2; i++) {
            // Polls at most 100 times at 50 ms, about 5 s; if the stops never appear the loop just
            // ends and later assertions fail.
            Thread.sleep(50);
        }
        this.h = edt(() -> this.slider.getHeight());
    }

    @After
    public void stop() throws Exception {
        // Disposing each window matters because save() looks for any other showing window, and a
        // leftover one could be picked up.
        edt(() -> { this.ui.dispose(); return null; });
    }

    @Test
    public void startShowsEveryPart() throws Exception {
        Container cp = this.ui.getContentPane();
        assertEquals("draleDor", this.ui.getTitle());
        // The six children must each have a nonzero size and lie wholly inside the content pane.
        assertEquals(6, cp.getComponentCount());
        for (Component c : cp.getComponents()) {
            assertTrue(c + "", c.getWidth() > 0 && c.getHeight() > 0);
            assertTrue(c + "", c.getX() >= 0 && c.getX() + c.getWidth() <= cp.getWidth());
            assertTrue(c + "", c.getY() >= 0 && c.getY() + c.getHeight() <= cp.getHeight());
        }
        // The map goes from stop index to value, so the two first stops are index 0 at 0 and index
        // 1 at 255.
        assertEquals("{0=0, 1=255}", edt(() -> this.slider.getSliders()).toString());
    }

    @Test
    public void lengthSetsTableSizeAndRefusesBelowOne() throws Exception {
        color(10, Color.red);
        color(this.h - 10, Color.blue);
        JSpinner js = part(this.ui.getContentPane(), JSpinner.class);
        // With the table shrunk to 10 entries, the red top stop lands on entry 0 and the blue
        // bottom stop on entry 9.
        edt(() -> { js.setValue(10); return null; });
        int[] t = table();
        assertEquals(10, t.length);
        assertEquals(Color.red, new Color(t[0]));
        assertEquals(Color.blue, new Color(t[9]));
        // A value below 1 is refused
        JSpinner.DefaultEditor ed = (JSpinner.DefaultEditor) js.getEditor();
        boolean refused = edt(() -> {
            ed.getTextField().setText("0");
            try {
                // The test expects the editor to refuse 0 with a ParseException and leave the old
                // value 10 and table size in place.
                ed.getTextField().commitEdit();
                return false;
            } catch (ParseException ex) {
                return true;
            }
        });
        assertTrue(refused);
        assertEquals(10, js.getValue());
        assertEquals(10, table().length);
    }

    @Test
    public void leftClickAddsOrSelectsStop() throws Exception {
        // Clicking empty track adds a stop with the next index, 2, and selects it; clicking y = 10
        // then selects stop 0 without adding one.
        click(this.h / 2, MouseEvent.BUTTON1);
        assertEquals(3, edt(() -> this.slider.getSliders()).size());
        assertEquals(2, edt(() -> this.slider.getCurrentSelection())[0]);
        click(10, MouseEvent.BUTTON1);
        assertEquals(3, edt(() -> this.slider.getSliders()).size());
        assertEquals(0, edt(() -> this.slider.getCurrentSelection())[0]);
    }

    @Test
    public void colourGoesToSelectedStop() throws Exception {
        // No stop selected: nothing changes
        edt(() -> { this.jcc.setColor(Color.green); return null; });
        for (int v : table()) {
            assertEquals(Color.black, new Color(v));
        }
        color(10, Color.red);
        color(this.h - 10, Color.blue);
        int[] t = table();
        assertEquals(Color.red, new Color(t[0]));
        assertEquals(Color.blue, new Color(t[255]));
        // Halfway between red at 0 and blue at 255, entry 128 mixes both, so red and blue are each
        // above 100 and green stays 0.
        Color mid = new Color(t[128]);
        assertTrue(mid + "", mid.getRed() > 100 && mid.getBlue() > 100 && mid.getGreen() == 0);
    }

    @Test
    public void firstDragMovesBottomStop() throws Exception {
        // No stop is selected beforehand, yet the drag moves stop 1 up by 60 px, taking it from
        // 255 to below 200.
        drag(this.h - 10, this.h - 70);
        assertTrue(edt(() -> this.slider.getSliders()).get(1) < 200);
    }

    @Test
    public void dragMovesStopColour() throws Exception {
        color(this.h - 10, Color.blue);
        drag(this.h - 10, this.h - 70);
        int v = edt(() -> this.slider.getSliders()).get(1);
        int[] t = table();
        // The colour travels with the stop, so entry 255 now lies past the last stop and shows
        // black, the same colour the table holds before any stop is coloured.
        assertEquals(Color.blue, new Color(t[v]));
        assertEquals(Color.black, new Color(t[255]));
    }

    @Test
    public void dragStopsShortOfNeighbour() throws Exception {
        click(this.h / 2, MouseEvent.BUTTON1);
        // The target is 20 px above the middle stop, so the stop must halt between it and 255
        // rather than pass it.
        drag(this.h - 10, this.h / 2 - 20);
        TreeMap<Integer, Integer> stops = edt(() -> this.slider.getSliders());
        int bottom = stops.get(1);
        int middle = stops.get(2);
        assertTrue(bottom + " " + middle, bottom > middle && bottom < 255);
    }

    @Test
    public void rightClickDeletesStopAndItsColour() throws Exception {
        color(10, Color.red);
        color(this.h - 10, Color.blue);
        // Where no stop is nothing changes
        click(this.h / 2, MouseEvent.BUTTON3);
        assertEquals(2, edt(() -> this.slider.getSliders()).size());
        assertEquals(Color.blue.getRGB(), table()[255]);
        // Deleting stop 1 leaves only {0=0}, and no entry keeps any blue.
        click(this.h - 10, MouseEvent.BUTTON3);
        assertEquals("{0=0}", edt(() -> this.slider.getSliders()).toString());
        for (int v : table()) {
            assertEquals(0, new Color(v).getBlue());
        }
        // The deleted stop was selected, so a colour changes nothing
        int[] before = table();
        edt(() -> { this.jcc.setColor(Color.green); return null; });
        assertEquals(before[100], table()[100]);
    }

    @Test
    public void saveWritesTableOrNothing() throws Exception {
        color(10, Color.red);
        File f = new File(this.tmp.getRoot(), "table");
        save(f, true);
        List<String> lines = Files.readAllLines(new File(f + ".csv").toPath());
        int[] t = table();
        // Expects 257 lines: a tab-separated header plus one line for each of the 256 table
        // entries, and ".csv" added to the chosen name.
        assertEquals(257, lines.size());
        assertEquals("Index\tRed\tGreen\tBlue", lines.get(0));
        for (int i = 0; i < t.length; i++) {
            Color c = new Color(t[i]);
            assertEquals(i + "\t" + c.getRed() + "\t" + c.getGreen() + "\t" + c.getBlue(), lines.get(i + 1));
        }
        File g = new File(this.tmp.getRoot(), "cancelled");
        // A cancelled dialog must write no file under the chosen name.
        save(g, false);
        assertFalse(new File(g + ".csv").exists());
    }

    // Presses Save and answers the file dialog it opens
    private void save(File f, boolean approve) throws Exception {
        JButton jbSave = null;
        for (Component c : this.ui.getContentPane().getComponents()) {
            if (c instanceof JButton && "Save".equals(((JButton) c).getText())) {
                jbSave = (JButton) c;
            }
        }
        // The click is queued rather than awaited, because the dialog it opens is answered only
        // below, from this thread.
        SwingUtilities.invokeLater(jbSave::doClick);
        JFileChooser fc = null;
        // Polls up to about 5 s for any other showing window that holds a JFileChooser.
        for (int i = 0; i < 100 && fc == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w != this.ui && w.isShowing()) {
                    fc = part(w, JFileChooser.class);
                }
            }
        }
        assertNotNull(fc);
        JFileChooser chooser = fc;
        edt(() -> {
            chooser.setSelectedFile(f);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
            return null;
        });
        // Let the button's action finish
        edt(() -> null);
    }

    // Selects the stop at y and colours it
    private void color(int y, Color c) throws Exception {
        click(y, MouseEvent.BUTTON1);
        edt(() -> { this.jcc.setColor(c); return null; });
    }

    private void click(int y, int button) throws Exception {
        // Only the press carries the button's down mask; release and click carry none, as when one
        // button goes down and up.
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        mouse(MouseEvent.MOUSE_PRESSED, y, mask, button);
        mouse(MouseEvent.MOUSE_RELEASED, y, 0, button);
        mouse(MouseEvent.MOUSE_CLICKED, y, 0, button);
    }

    // Drags with the left button in steps of 5 px, as AWT reports a moving mouse
    private void drag(int from, int to) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        int step = to < from ? -5 : 5;
        // Example: from 100 to 40 sends drags at 95, 90, … 40; if the distance is not a multiple
        // of 5 the last drag falls short, and the release still goes to the target.
        for (int y = from + step; step < 0 ? y >= to : y <= to; y += step) {
            // Drag events name no button and carry only the held-button mask.
            mouse(MouseEvent.MOUSE_DRAGGED, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        }
        mouse(MouseEvent.MOUSE_RELEASED, to, 0, MouseEvent.BUTTON1);
    }

    private void mouse(int id, int y, int mask, int button) throws Exception {
        edt(() -> {
            // x stays at 30 px and only y varies, with a click count of 1 and no popup trigger.
            this.slider.dispatchEvent(new MouseEvent(this.slider, id, System.currentTimeMillis(), mask,
                    30, y, 1, false, button));
            return null;
        });
    }

    private int[] table() throws Exception {
        return edt(() -> this.colortable.getColorTable());
    }

    // First component of the given type in the container's tree
    private static <T> T part(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            // The component is tested before its children, so the search is depth first in child
            // order; it returns null when nothing in the tree matches.
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T t = part((Container) c, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Runs the call on the event dispatch thread and blocks until it ends; an exception thrown by
     * the call comes back from task.get wrapped in an ExecutionException. It must not be called
     * from the dispatch thread itself, where invokeAndWait throws.
     */
    private static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
