/*
 * Drives the single FrequencyCalculator window that main creates, acting on its actions from the
 * test thread, checking counts, tables, labels and saved files, and building every input as
 * temporary record files. The static calculator is found once by start, and startOver returns it
 * to an empty 6-mer state before each test. Dialog-opening actions go through choose and answer.
 * Those helpers post the action with invokeLater, poll for the modal dialog and then click in it.
 * Empty invokeAndWait calls act as barriers, so the test waits until work queued on the event
 * thread has finished before it asserts.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs on the one window that main builds (the menu bar is static). Needs a display.
 */
public class FrequencyCalculatorTest {
	/**
	 * Shared by every test because main is called only once per class.
	 */
	static FrequencyCalculator calculator;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Finds the window by scanning all frames, because main returns nothing.
	 */
	@BeforeClass
	public static void start() {
		FrequencyCalculator.main(new String[0]);
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof FrequencyCalculator) {
				calculator = (FrequencyCalculator) frame;
			}
		}
	}

	@Before
	public void startOver() throws Exception {
		// Runs on the event thread. Combo index 0 selects 6-mers, which the other tests assume
		// through their 4096-entry tables.
		SwingUtilities.invokeAndWait(() -> {
			calculator.reset(true);
			find(calculator, JComboBox.class).setSelectedIndex(0);
		});
	}

	@Test
	public void startShowsMenusWithOnlySelectEnabled() {
		assertEquals("Frequency Calculator", calculator.getTitle());
		JMenuBar bar = calculator.getJMenuBar();
		assertEquals(2, bar.getMenuCount());
		// A null entry stands for a separator, because JMenu.getItem returns null for anything
		// that is not a menu item.
		assertItems(bar.getMenu(0), "File", "New", "Select...", "Calculate", "Save...", null, "Exit");
		assertItems(bar.getMenu(1), "Help", "About FrequencyCalculator");
		assertTrue(calculator.mSelectAction.isEnabled());
		assertFalse(calculator.mNewAction.isEnabled());
		assertFalse(calculator.mCalculateAction.isEnabled());
		assertFalse(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void selectShowsFolderAndEnablesCalculateAndNew() throws Exception {
		File folder = temp.newFolder("Sample");
		choose(calculator.mSelectAction, folder);
		assertEquals(folder, calculator.getSelectedFolder());
		assertEquals("Sample", label(calculator, "Sample").getText());
		assertTrue(calculator.mCalculateAction.isEnabled());
		assertTrue(calculator.mNewAction.isEnabled());
		assertFalse(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void sevenMersGiveTableOf4To7() throws Exception {
		// Index 1 gives 7-mers, so the table has 4^7 = 16384 entries, and a 200 nt record yields
		// 200 - 7 + 1 = 194 windows.
		SwingUtilities.invokeAndWait(() -> find(calculator, JComboBox.class).setSelectedIndex(1));
		assertNotNull(label(calculator, "Analyzed 7-mers: "));
		calculate(folder(">s\n" + repeat("ACGT", 50)));
		assertEquals(16384, calculator.mTable.length);
		assertEquals(194, calculator.mAnalyzedMers);
	}

	@Test
	public void calculateReadsThreeFormatsRejectsTwoAndNormalizes() throws Exception {
		File folder = temp.newFolder("data");
		// 150 nt gives 145 6-mers.
		write(folder, "simple.fa", ">one\n" + repeat("ACGTTG", 25) + "\n");
		// 120 nt after ORIGIN gives 115.
		write(folder, "ncbi.gb", "LOCUS x\nORIGIN\n        1 " + repeat("acgt ", 30) + "\n//\n");
		// The header's 110 nt caps the 112 bases, giving 105.
		write(folder, "old.seq", "Old\nSEQUENCE 110 NT\n" + repeat("GATTACCA", 14) + "\n");
		// Only 10 nt, below the 100 nt minimum, so it is rejected.
		write(folder, "short.fa", ">tiny\nACGTACGTAC\n");
		write(folder, "unknown.txt", "0123 4567\n!!!\n");
		List<Boolean> onEventThread = new ArrayList<>();
		// Records which thread changes the comments, so the test can check that the text is set
		// exactly once and on the event thread.
		find(calculator, JTextArea.class).getDocument()
				.addUndoableEditListener(event -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		calculate(folder);
		assertEquals(Arrays.asList(true), onEventThread);
		assertEquals(3, calculator.mNumOfAnalyzed);
		assertEquals(2, calculator.mNumOfRejected);
		assertEquals(145 + 115 + 105, calculator.mAnalyzedMers);
		// After normalization every entry averages 1000, so the table totals about 4096 × 1000.
		assertEquals(1000, sum(calculator.mTable) / 4096, 1);
		assertTrue(calculator.getComments().startsWith("Frequency of 6-mers from 3 records greater than 99 nt.\n"
				+ "The number of analyzed 6-mers is 365\nwith the assumed average frequency of 1000.\n\n"));
		assertNotNull(label(calculator, "Done."));
		JLabel mers = label(calculator, "365");
		assertTrue("counter row cut", mers.getX() + mers.getWidth() <= mers.getParent().getWidth());
		assertTrue(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void cancelStopsWithoutNormalizingOrSave() throws Exception {
		File folder = folder(">a\n" + repeat("ACGT", 40), ">b\n" + repeat("ACGT", 40), ">c\n" + repeat("ACGT", 40));
		JProgressBar bar = find(calculator, JProgressBar.class);
		// Each file of 160 nt adds 155 to the table. Cancelling on the first progress change stops
		// after one file and leaves the raw, unnormalized counts.
		ChangeListener cancelAfterFirstFile = event -> {
			if (bar.getValue() > 0) {
				calculator.mCancelAction.actionPerformed(null);
			}
		};
		bar.addChangeListener(cancelAfterFirstFile);
		try {
			calculate(folder);
		} finally {
			// Removed in finally, so a failing run can't cancel later tests.
			bar.removeChangeListener(cancelAfterFirstFile);
		}
		assertNotNull(label(calculator, "Interrupted."));
		assertEquals(1, calculator.mNumOfAnalyzed);
		assertEquals(155, sum(calculator.mTable));
		assertEquals("", calculator.getComments());
		assertFalse(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void saveWritesCommentsThenTable() throws Exception {
		// The record is 111 nt. AAACGT codes as A=0, C=1, G=2, T=3 in base 4, giving 0·1024 +
		// 0·256 + 0·64 + 1·16 + 2·4 + 3 = 27.
		calculate(folder(">s\n" + repeat("A", 105) + "AAACGT"));
		File file = new File(temp.getRoot(), "table.txt");
		// The proposed name joins the folder name "data" with FR6 for 6-mers.
		assertEquals("data.FR6", choose(calculator.mSaveAction, file).getName());
		assertFalse(calculator.mSaveAction.isEnabled());
		List<String> lines = Files.readAllLines(file.toPath());
		String[] comments = calculator.getComments().split("\n");
		// The file holds the comment lines, one blank line, then one row per 6-mer, with 1-based
		// numbering.
		assertEquals(comments.length + 1 + 4096, lines.size());
		assertEquals(comments[0], lines.get(0));
		assertEquals("", lines.get(comments.length));
		int rows = comments.length + 1;
		assertEquals(String.format("%6d  %s%14d", 1, "AAAAAA", calculator.mTable[0]), lines.get(rows));
		assertEquals(String.format("%6d  %s%14d", 28, "AAACGT", calculator.mTable[27]), lines.get(rows + 27));
		assertEquals(String.format("%6d  %s%14d", 4096, "TTTTTT", 0), lines.get(rows + 4095));
	}

	@Test
	public void editingCommentsMarksRunUnsaved() throws Exception {
		calculate(folder(">s\n" + repeat("ACGT", 30)));
		choose(calculator.mSaveAction, new File(temp.getRoot(), "table.txt"));
		SwingUtilities.invokeAndWait(() -> find(calculator, JTextArea.class).append("edited"));
		assertTrue(calculator.getComments().endsWith("edited"));
		assertTrue(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void newAfterUnsavedRunAsksThenClearsOnNo() throws Exception {
		calculate(folder(">s\n" + repeat("ACGT", 30)));
		answer(calculator.mNewAction, "No");
		assertNull(calculator.getSelectedFolder());
		assertNotNull(label(calculator, FreqCalcView.STR_SELECT));
		assertEquals("", calculator.getComments());
		assertFalse(calculator.mNewAction.isEnabled());
		assertFalse(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void aboutShowsAboutBox() throws Exception {
		SwingUtilities.invokeAndWait(() -> calculator.mAboutAction.actionPerformed(null));
		assertTrue(calculator.mAboutBox.isVisible());
		assertNotNull(label(calculator.mAboutBox, "FrequencyCalculator"));
		calculator.mAboutBox.setVisible(false);
	}

	@Test
	public void exitAsksFirstAndCancelKeepsTheWindow() throws Exception {
		calculate(folder(">s\n" + repeat("ACGT", 30)));
		answer(calculator.mExitAction, "Cancel");
		assertTrue(calculator.isDisplayable());
		assertTrue(calculator.mSaveAction.isEnabled());
	}

	@Test
	public void scanCodesBasesRestartsOnOtherSymbolsAndStopsAtRecordEnd() throws Exception {
		// U counts as T; N breaks the window, so no 6-mer spans it.
		calculate(folder(">s\nACGUTGN" + repeat("A", 100)));
		// ACGUTG gives one window before the N, and the 100 As give 95, so 96 in all. ACGTTG codes
		// to 256 + 128 + 48 + 12 + 2 = 446. Normalizing to 4096000 in total gives 4096000 / 96 =
		// 42666 after truncation, and index 0 takes the rest.
		assertEquals(96, calculator.mAnalyzedMers);
		for (int i = 1; i < 4096; i++) {
			assertEquals("index " + i, i == 446 ? 42666 : 0, calculator.mTable[i]);
		}
		// A window runs on across the reader's 32768-byte buffers.
		calculate(folder(">s\n" + repeat("A", 40000)));
		// 40000 - 5 windows, so none is lost where one buffer ends and the next begins.
		assertEquals(39995, calculator.mAnalyzedMers);
		// Nothing after the NCBI record's "//" is counted.
		calculate(folder("ORIGIN\n" + repeat("a", 120) + "\n//\nLOCUS B\nORIGIN\n" + repeat("c", 120) + "\n//\n"));
		assertEquals(115, calculator.mAnalyzedMers);
		// CCCCCC codes to 1 + 4 + 16 + 64 + 256 + 1024 = 1365.
		assertEquals(0, calculator.mTable[1365]);
	}

	/**
	 * The timeout makes a scan that never ends fail instead of hanging.
	 */
	@Test(timeout = 60000)
	public void scanEndsAtFileEndAndAtUnreadableFolder() throws Exception {
		// An old NCBI header may claim more nt than the file holds.
		calculate(folder("SEQUENCE 200 NT\n" + repeat("A", 150)));
		// Counting stops at the 150 bases that exist, giving 145, not the 195 that the header
		// claims.
		assertEquals(145, calculator.mAnalyzedMers);
		// listFiles() gives null for a folder that the user may not read.
		calculate(new File(temp.newFolder().getPath()) {
			public File[] listFiles() {
				return null;
			}
		});
		assertTrue(calculator.done());
		assertNotNull(label(calculator, "Done."));
	}

	File folder(String... records) throws Exception {
		// Naming the folder "data" fixes the name that save proposes.
		File folder = new File(temp.newFolder(), "data");
		folder.mkdir();
		for (int i = 0; i < records.length; i++) {
			write(folder, "record" + i, records[i]);
		}
		return folder;
	}

	/** Performs the action, approves the file in the chooser it opens, and returns the file it proposed. */
	static File choose(Action action, File file) throws Exception {
		// invokeLater, because the action blocks in a modal chooser. invokeAndWait would never
		// return.
		SwingUtilities.invokeLater(() -> action.actionPerformed(null));
		// The proposed file is read before the test's own file replaces it.
		JFileChooser chooser = find(dialog(), JFileChooser.class);
		File proposed = chooser.getSelectedFile();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Waits until work that approving the file posted to the event thread has run.
		SwingUtilities.invokeAndWait(() -> {});
		return proposed;
	}

	/** Takes the folder as Select... does, does what Calculate's thread does, and waits for the comments. */
	static void calculate(File folder) throws Exception {
		// Runs the calculation on the test thread, so every count is final when it returns. The
		// empty invokeAndWait then lets the comments queued on the event thread arrive.
		calculator.mFolder = folder;
		calculator.calculate();
		SwingUtilities.invokeAndWait(() -> {});
	}

	static JDialog dialog() throws InterruptedException {
		// Polls for up to 500 × 10 ms, about five seconds, for a showing modal dialog.
		for (int i = 0; i < 500; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	/** Performs the action and answers the save prompt that it shows. */
	static void answer(Action action, String text) throws Exception {
		SwingUtilities.invokeLater(() -> action.actionPerformed(null));
		// Clicks on the event thread the button whose text matches exactly, such as "No" or
		// "Cancel".
		SwingUtilities.invokeAndWait(find(dialog(), AbstractButton.class, button -> text.equals(button.getText()))::doClick);
		SwingUtilities.invokeAndWait(() -> {});
	}

	static <T> T find(Container container, Class<T> type) {
		return find(container, type, component -> true);
	}

	static JLabel label(Container container, String text) {
		return find(container, JLabel.class, label -> text.equals(label.getText()));
	}

	/**
	 * Searches depth-first and returns the first match, or null. A component of the wanted type
	 * that fails the predicate is still searched, because it may itself be a container.
	 */
	static <T> T find(Container container, Class<T> type, Predicate<T> wanted) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && wanted.test(type.cast(component))) {
				return type.cast(component);
			} else if (component instanceof Container) {
				T found = find((Container) component, type, wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void assertItems(JMenu menu, String title, String... items) {
		assertEquals(title, menu.getText());
		assertEquals(items.length, menu.getItemCount());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getItem(i) == null ? null : menu.getItem(i).getText());
		}
	}

	static void write(File folder, String name, String text) throws Exception {
		try (FileWriter out = new FileWriter(new File(folder, name))) {
			out.write(text);
		}
	}

	static String repeat(String text, int times) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < times; i++) {
			builder.append(text);
		}
		return builder.toString();
	}

	static long sum(int[] table) {
		long sum = 0;
		for (int value : table) {
			sum += value;
		}
		return sum;
	}
}
