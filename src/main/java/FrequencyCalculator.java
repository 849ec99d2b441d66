/*
 * Counts how often each oligonucleotide of a chosen length occurs across every file in a selected
 * folder tree, scales the counts so their mean is 1000, and writes them as a text table. Menu and
 * button actions forward to the frame. Calculate starts calculate() on its own thread, which walks
 * the folder twice with scan(): once to count files and once to read each one through SeqReader.
 * Cancel sets a volatile flag that the scanning loops poll. The flags mDone, mInterrupted and
 * mSaved decide which actions checkActionStatus enables and whether allowToContinue asks to save
 * before the current table is discarded.
 */
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class FrequencyCalculator extends JFrame {
	/**
	 * Counts indexed by the base-4 code of each oligo, with A=0, C=1, G=2 and T/U=3, so it holds
	 * 4^mLength entries; calculate() reuses the array when the size is unchanged.
	 */
	protected int[] mTable = null;
	protected int mNumOfFiles;
	protected int mNumOfAnalyzed;
	protected int mNumOfRejected;
	protected long mAnalyzedMers;
	protected FreqCalcView mView;
	protected AboutBox mAboutBox;
	protected Action mNewAction;
	protected Action mSelectAction;
	protected Action mCalculateAction;
	protected Action mCancelAction;
	protected Action mSaveAction;
	protected Action mExitAction;
	protected Action mAboutAction;
	protected JMenu mFileMenu;
	protected JMenu mHelpMenu;
	protected JMenuItem mCalcCancelItem;
	protected File mFolder = null;
	/**
	 * True whenever no calculation is running.
	 */
	protected boolean mDone = true;
	/**
	 * Volatile because the event thread sets it in cancel() while the calculating thread reads it
	 * in its loops.
	 */
	protected volatile boolean mInterrupted = false;
	/**
	 * Cleared after every run, so allowToContinue can offer to save a finished table.
	 */
	protected boolean mSaved = true;
	protected int mLength;
	protected int mTableSize;
	final static JMenuBar mMainMenuBar = new JMenuBar();

	final static int BUFFER_SIZE = 32768;
	/**
	 * Files whose reported sequence length is below this are rejected; setComments reports the
	 * limit as "greater than 99".
	 */
	final static int MIN_SEQ_LENGTH = 100;
	final static String DEFAULT_NAME = "Frequencies";

	public FrequencyCalculator() {
		super("Frequency Calculator");

		// Closing the window goes through quit() instead, so the user can still back out when a
		// save is pending.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		// On macOS, the application menu's About and Quit items are routed to about() and quit().
		if (isMacOS()) {
			Application app = Application.getApplication();
			
			app.addApplicationListener(new ApplicationAdapter() {
				public void handleAbout(ApplicationEvent e) {
					about();
					e.setHandled(true);
				}

				public void handleOpenApplication(ApplicationEvent e) {
				}

				public void handleOpenFile(ApplicationEvent e) {
				}

				public void handlePreferences(ApplicationEvent e) {
				}

				public void handlePrintFile(ApplicationEvent e) {
				}

				public void handleQuit(ApplicationEvent e) {
					quit();
				}
			});
		}

		// If the system look and feel can't be set, the default one stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		addWindowListener(new WindowAdapter() {			
        	public void windowClosing(WindowEvent event) {
				quit();
			}
		});

		// Actions must exist before addMenus wraps them and before checkActionStatus enables them.
		// setAction needs both mView and mCalcCancelItem, so it only works after this sequence.
		createActions();
		addMenus();
		checkActionStatus();
		mView = new FreqCalcView(this);
		setContentPane(mView);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public static boolean isMacOS() {
		String os = System.getProperty("os.name").toLowerCase();

		return os.startsWith("mac os x");
	}

	public void about() {
		// The about box is built on first use and then reused.
		if (mAboutBox == null) {
			mAboutBox = new AboutBox(this);
		}
		
		mAboutBox.setResizable(false);
		mAboutBox.setVisible(true);
	}

	public void quit() {
		if (allowToContinue()) {
			System.exit(0);
		}
	}

	public boolean allowToContinue() {
		// Prompts only when a finished, uncancelled, unsaved table exists; while a calculation
		// runs, mDone is false and this returns true without asking. Yes returns true only if
		// save() succeeded, which it doesn't if its dialog is cancelled. No discards the table,
		// and Cancel or closing the prompt returns false.
		if ( mDone && ! mInterrupted && ! mSaved) {
			int answer = JOptionPane.showConfirmDialog(this, "Do you want to save frequency data table?");
			if (answer == JOptionPane.YES_OPTION) {
				save();
				if (mSaved) {
					return true;
				}
				return false;
			} else if (answer == JOptionPane.NO_OPTION) {
				return true;
			}
			return false;
		}
		return true;
	}

	public void createActions() {
		// This is the platform's menu shortcut modifier (Command on macOS, Ctrl elsewhere).
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	    mNewAction = new newActionClass(this, "New", KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
		mSelectAction = new selectActionClass(this, "Select...", KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask));
		mCalculateAction = new calculateActionClass(this, "Calculate", KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutKeyMask));
		mCancelAction = new cancelActionClass(this, "Cancel");
		mSaveAction = new saveActionClass(this, "Save...", KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
		
		// Exit and About are built only where addMenus uses them, under the same non-macOS test.
		if ( ! isMacOS()) {
			mExitAction = new exitActionClass(this, "Exit");
			mAboutAction = new aboutActionClass(this, "About FrequencyCalculator");
		}
	}
	
	public static class newActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public newActionClass(FrequencyCalculator calculator, String text, KeyStroke shortcut) {
			super(text);
			this.calculator = calculator;
			putValue(ACCELERATOR_KEY, shortcut);
		}
		
		public void actionPerformed(ActionEvent event) {
			// Resets with the folder cleared, which disables Calculate and New until a folder is
			// chosen again.
			if (calculator.allowToContinue()) {
				calculator.reset(true);
			}
		}
	}
	
	public static class selectActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public selectActionClass(FrequencyCalculator calculator, String text, KeyStroke shortcut) {
			super(text);
			this.calculator = calculator;
			putValue(ACCELERATOR_KEY, shortcut);
		}
		
		public void actionPerformed(ActionEvent event) {
			if (calculator.allowToContinue()) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle("Select Folder for Analysis");
				int state = chooser.showOpenDialog(calculator);
				if (state == JFileChooser.APPROVE_OPTION) {
					// Keeps the new folder but drops any earlier results.
					calculator.mFolder = chooser.getSelectedFile();
					calculator.mView.setSelectedFolder(calculator.mFolder);
	    			calculator.reset(false);
	    			calculator.checkActionStatus();
				}
			}
		}
	}

	public static class calculateActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public calculateActionClass(FrequencyCalculator calculator, String text, KeyStroke shortcut) {
			super(text);
			this.calculator = calculator;
			putValue(ACCELERATOR_KEY, shortcut);
		}

		public void actionPerformed(ActionEvent event) {
			if (calculator.allowToContinue()) {
				Thread calc = new Thread() {
					public void run() {
						calculator.calculate();
					}
				};
				// Cleared before the thread starts, so a cancel left over from an earlier run
				// doesn't stop this one at once.
				calculator.mInterrupted = false;
				calc.start();
			}
		}
	}
	
	public static class cancelActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public cancelActionClass(FrequencyCalculator calculator, String text) {
			super(text);
			this.calculator = calculator;
		}

		public void actionPerformed(ActionEvent event) {
			calculator.cancel();
		}
	}
	
	public static class saveActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public saveActionClass(FrequencyCalculator calculator, String text, KeyStroke shortcut) {
			super(text);
			this.calculator = calculator;
			putValue(ACCELERATOR_KEY, shortcut);
		}
		
		public void actionPerformed(ActionEvent event) {
			calculator.save();
		}
	}

	public static class exitActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public exitActionClass(FrequencyCalculator calculator, String text) {
			super(text);
			this.calculator = calculator;
		}

		public void actionPerformed(ActionEvent event) {
			calculator.quit();
		}
	}

	public static class aboutActionClass extends AbstractAction {
		private final FrequencyCalculator calculator;

		public aboutActionClass(FrequencyCalculator calculator, String text) {
			super(text);
			this.calculator = calculator;
		}

		public void actionPerformed(ActionEvent event) {
			calculator.about();
		}
	}

	public void setAction(Action action) {
    	// The view's button and the File menu item share this action, switching between Calculate
    	// and Cancel.
    	mView.setAction(action);
    	mCalcCancelItem.setAction(action);
	}
	
	public void addMenus() {
		// Mnemonics, Exit and the Help menu are added only off macOS.
		boolean addMnemonic = ! isMacOS();

		mFileMenu = new JMenu("File");
		if (addMnemonic) {
			mFileMenu.setMnemonic(KeyEvent.VK_F);
		}

		JMenuItem item = new JMenuItem(mNewAction);
		if (addMnemonic) {
			item.setMnemonic(KeyEvent.VK_N);
		}
		mFileMenu.add(item);
		
		item = new JMenuItem(mSelectAction);
		if (addMnemonic) {
			item.setMnemonic(KeyEvent.VK_E);
		}
		mFileMenu.add(item);
		
		mCalcCancelItem = new JMenuItem(mCalculateAction);
		if (addMnemonic) {
			mCalcCancelItem.setMnemonic(KeyEvent.VK_C);
		}
		mFileMenu.add(mCalcCancelItem);
		
		item = new JMenuItem(mSaveAction);
		if (addMnemonic) {
			item.setMnemonic(KeyEvent.VK_S);
		}
		mFileMenu.add(item);
		
		if (addMnemonic) {
			mFileMenu.addSeparator();

			item = new JMenuItem(mExitAction);
			item.setMnemonic(KeyEvent.VK_X);
			mFileMenu.add(item);
		}

		mMainMenuBar.add(mFileMenu);

		if (addMnemonic) {
			mHelpMenu = new JMenu("Help");
			mHelpMenu.setMnemonic(KeyEvent.VK_H);

			item = new JMenuItem(mAboutAction);
			item.setMnemonic(KeyEvent.VK_A);
			mHelpMenu.add(item);

			mMainMenuBar.add(mHelpMenu);
		}
		
		setJMenuBar(mMainMenuBar);
	}

	public void reset(boolean resetFolder) {
		if (resetFolder) {
			mFolder = null;
		}
		mView.reset();
		// Returns to the idle state; with mSaved true, no save prompt appears.
		mDone = true;
		mInterrupted = false;
		mSaved = true;
		checkActionStatus();
	}
	
	public void cancel() {
		mInterrupted = true;
	}
	
	public boolean interrupted() {
		return mInterrupted;
	}
	
	public boolean done() {
		return mDone;
	}
	
	public void setDirty() {
		mSaved = false;
		checkActionStatus();
	}

	public void calculate() {
		SeqReader reader = new SeqReader();
		byte[] buffer = new byte[BUFFER_SIZE];

		// Runs on the calculation thread. While mDone is false, Cancel is enabled and Select and
		// New are disabled.
		mDone = false;
		setAction(mCancelAction);
		checkActionStatus();

		// The window length comes from the view, and the table holds 4^length counts, zeroed for
		// every run.
		mLength = mView.getOligoLength();
		mTableSize = calcTableSize();
		if (mTable == null || mTable.length != mTableSize) {
			mTable = new int[mTableSize];
		}
		for (int i = 0; i < mTableSize; i++) {
			mTable[i] = 0;
		}

		mNumOfRejected = 0;
		mNumOfAnalyzed = 0;
		mNumOfFiles = 0;
		mAnalyzedMers = 0;
		// first pass only counts files, second pass analyzes them
		scan(mFolder, null, null);
		// The first pass fills mNumOfFiles, which setProgress then reports as the total during
		// this pass.
		scan(mFolder, reader, buffer);
		mView.setScannedFile(null);
		mDone = true;
		// Set even after a cancel; Save and the prompt still stay off because mInterrupted is
		// true.
		mSaved = false;
		// A cancelled run keeps raw, partial counts and leaves the comments unchanged.
		if ( ! mInterrupted) {
			normalize();
			setComments();
		}
		setAction(mCalculateAction);
		checkActionStatus();
	}
	
	// normalizes the table so that the average frequency is 1000
	public void normalize() {
		// Example: length 2 gives 16 entries, and a sum of 3200 gives a mean of 200 and a factor
		// of 5, so a count of 150 becomes 750 (the int cast truncates). If every count is 0, the
		// factor is infinite, 0 times Infinity is NaN, and the cast turns it into 0.
		long sum = 0;
		int i;

		for (i = 0; i < mTableSize; i++) {
			sum += mTable[i];
		}
		double avg = sum /(double) mTableSize;
		avg = 1000 / avg;
		for (i = 0; i < mTableSize; i++) {
			mTable[i] = (int) (mTable[i] * avg);
		}
	}
	
	public void scan(File file, SeqReader reader, byte[] buffer) {
		// A null reader marks the counting pass. Recursion stops once mInterrupted is set, and a
		// directory whose listFiles returns null is skipped.
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			for (int i = 0; list != null && i < list.length && ! mInterrupted; i++) {
				scan(list[i], reader, buffer);
			}
		} else {
			if (reader != null) {
				mView.setScannedFile(file.getPath());
				try {
					reader.open(file);
					reader.prepareToReadNucleicAcid();
					
					int len = reader.mSeqLength;
					// The length comes from the reader after prepareToReadNucleicAcid; shorter
					// files count as rejected.
					if (len >= MIN_SEQ_LENGTH) {
						int p = 0;
						int n = 0;
						int index = 0;

						// index is the base-4 code of the current window; decr holds
						// what each base contributes, to drop the oldest one when sliding
						int d = mTableSize / 4;
						int[] decr = new int[mLength];
						int i;
						boolean done = false;
						int size = reader.getNucleicAcidBuffer(buffer);
						while (!done && !mInterrupted) {
							// p counts symbols consumed before this buffer, so p + i < len stops
							// at exactly len symbols across buffers.
							for (i = 0; i < size && p + i < len; i++) {
								switch ((char) buffer[i]) {
								case 'C':
									index = 4 * index + 1;
									decr[n++] = d;
									break;
								case 'T':
								case 'U':
									index = 4 * index + 3;
									decr[n++] = 3 * d;
									break;
								case 'G':
									index = 4 * index + 2;
									decr[n++] = 2 * d;
									break;
								case 'A':
									index = 4 * index;
									decr[n++] = 0;
									break;
								// Any byte other than uppercase A, C, G, T or U restarts the
								// window, so no counted oligo spans it.
								default:
									n = 0;
									index = 0;
									break;
								}
								// The window is full: count it, subtract the oldest base's weight
								// and shift its weights down, leaving n at mLength-1.
								if (n == mLength) {
									mAnalyzedMers++;
									n = mLength - 1;
									mTable[index]++;
									index -= decr[0];
									for (int j = 1; j <= n; j++) {
										decr[j - 1] = decr[j];
									}
								}
							}
							p += size;
							// Counts only mSeqLength symbols, and stops once they are consumed or the
							// file ends.
							if (p >= len || size < buffer.length) {
								done = true;
							} else {
								size = reader.getNucleicAcidBuffer(buffer);
							}
						}
						reader.close();
						// A file counts as analyzed even when a cancel cut its reading short.
						mNumOfAnalyzed++;
					} else {
						reader.close();
						mNumOfRejected++;
					}
				} catch (Exception exception) {
					reader.close();
					mNumOfRejected++;
				}
				// Progress is updated once per file during the second pass only.
				mView.setProgress(mNumOfAnalyzed, mNumOfRejected, mNumOfFiles, mAnalyzedMers);
			} else {
				mNumOfFiles++;
			}
		}
	}

	public void setComments() {
		// The header gives the oligo length, record and oligo counts, the mean of 1000, and the
		// date and time in the default locale's format.
		Date date = new Date();
		String str = "Frequency of " + mLength + "-mers from " + mNumOfAnalyzed
			+ " records greater than " + Integer.toString(MIN_SEQ_LENGTH - 1) + " nt.\n";
		str += "The number of analyzed " + mLength + "-mers is " + mAnalyzedMers + "\n";
		str += "with the assumed average frequency of 1000.\n\n";
		str += DateFormat.getDateInstance().format(date);
		str += "  " + DateFormat.getTimeInstance().format(date);
		final String comments = str;
		// Set on the event thread: an edit from the calculating thread holds the comments' lock
		// while its listener waits for the window's, which the event thread holds as it lays out
		// and reads the comments, and the two would deadlock.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mView.setComments(comments);
			}
		});
	}

	public String getComments() {
		return mView.getComments();
	}

	public void save() {
		SaveFileChooser chooser = new SaveFileChooser();

		// The suggested name is the folder name plus ".FR" plus the length, e.g. "seqs.FR4"; this
		// needs mFolder to be set.
		String name = mFolder.getName() + ".FR" + mView.getOligoLength();
		File file = new File(name);
		chooser.setSelectedFile(file);
		int state = chooser.showSaveDialog(this);
		if (state == JFileChooser.APPROVE_OPTION) {
			file = chooser.getSelectedFile();
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				// If creating or writing fails, the error dialog appears and mSaved stays false,
				// so allowToContinue still blocks.
				PrintWriter out = new PrintWriter(new FileOutputStream(file));
				saveFile(out);
				mSaved = true;
				checkActionStatus();
			} catch (Exception exception) {
				JOptionPane.showMessageDialog(this, "Could not save " + file.getPath(), "Save", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Writes the comments and a blank line, then one row per table entry: the 1-based row number
	 * right-aligned in 6 columns, two spaces, the oligo, and the value right-aligned in 14. The
	 * writer is closed at the end.
	 */
	public void saveFile(PrintWriter out) {
		String str;
		char[] oli = new char[mLength];
		int i;

		str = getComments();
		out.println(str);
		out.println();
		
		for (i = 0; i < mTableSize; i++) {
			// decode the table index back into its oligo sequence
			int n = i;
			// Example with mLength 3 and i=27: the remainders 3, 2, 1 fill positions 2, 1, 0 with
			// T, G, C, giving "CGT". Digit 0 keeps the prefilled 'A', which also covers leading
			// A's once n reaches 0.
			int p = mLength - 1;
			for (int j = 0; j < mLength; j++) {
				oli[j] = 'A';
			}
			while (n > 0) {
				int k = n % 4;
				switch (k) {
				case 0:
					break;
				case 1:
					oli[p] = 'C';
					break;
				case 2:
					oli[p] = 'G';
					break;
				case 3:
					oli[p] = 'T';
					break;
				}
				n = n / 4;
				p--;
			}
			
			str = Integer.toString(i + 1);
			// When the text is already as wide as the column, no padding is printed.
			for (int j = 0; j < 6 - str.length(); j++) {
				out.print(" ");
			}
			out.print(str);
			out.print("  ");
			out.print(oli);
			str = Integer.toString(mTable[i]);
			for (int j = 0; j < 14 - str.length(); j++) {
				out.print(" ");
			}
			out.println(str);
		}

		out.flush();
		out.close();
	}

	public File getSelectedFolder() {
		return mFolder;
	}

	public int calcTableSize() {
		// Multiplies 4 by itself mLength times, e.g. length 6 gives 4096.
		int size = 1;
		for (int i = 0; i < mLength; i++) {
			size *= 4;
		}
		return size;
	}
	
	public void checkActionStatus() {
		// New needs a folder and no run; Select is allowed only when idle; Cancel is enabled only
		// during a run; Save needs a finished, uncancelled, unsaved table.
		mNewAction.setEnabled(mFolder != null && mDone);
		mCalculateAction.setEnabled(mFolder != null);
		mCancelAction.setEnabled( ! mDone);
		mSelectAction.setEnabled(mDone);
		mSaveAction.setEnabled(mDone && ! mInterrupted && ! mSaved);
	}
	
	public static void main(String[] args) {
		// The constructor builds and shows the window.
		new FrequencyCalculator();
	}
}
