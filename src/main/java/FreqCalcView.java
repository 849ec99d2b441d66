/*
 * Builds the calculator's main panel from top to bottom: an oligo length combo, a comments area,
 * the selected folder, a progress box with counters and a bar, and a row of four buttons. The
 * buttons are bound to action objects owned by the FrequencyCalculator. During a run the
 * calculator pushes state into the view through reset, setSelectedFolder, setScannedFile,
 * setProgress, setAction and setComments. The view calls back into the calculator with
 * allowToContinue, reset(false) and setDirty. The constructor must set mCalculator before
 * arrangeComponents runs.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*
 * This class implements main view for FrequencyCalculator application
 */
public
class FreqCalcView extends JPanel
{
	public
	FreqCalcView(FrequencyCalculator calculator)
	{
		super();
		// This has to be assigned before arrangeComponents, because button creation reads the
		// calculator's action fields.
		mCalculator = calculator;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Outside macOS, the negative empty insets pull the etched frame two pixels past the
		// panel's left, right and bottom edges.
		if (FrequencyCalculator.isMacOS())
			setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
		else
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, -2, -2, -2), BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(16, 24, 15, 14))));

		arrangeComponents();
		// reset reads mCalculator.mFolder, so it runs only after the calculator is stored. It puts
		// the counters into their starting state and disables the comments.
		reset();
	} // end of FreqCalcView(FrequencyCalculator)

	/**
	 * arranges subviews for this view
	 */
	public void
	arrangeComponents()
	{
		Box hbox = Box.createHorizontalBox();
		Box vbox = Box.createVerticalBox();
		// The scroll pane holds the five-row text area, so longer comments scroll instead of
		// growing the panel.
		JScrollPane sp = new JScrollPane(mComments);
		JLabel label = new JLabel("Compute frequencies for ");

		hbox.add(label);
		hbox.add(mCombo);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);

		add(Box.createVerticalStrut(16));

		hbox = Box.createHorizontalBox();
		hbox.add(mCommentsLabel);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
		add(Box.createVerticalStrut(2));
		// Word wrapping keeps long lines inside the visible width, because the area asks for only
		// one column.
		mComments.setLineWrap(true);
		mComments.setWrapStyleWord(true);
		mComments.setTabSize(2);
		// Gives the text area the panel's font, so the comments match the surrounding labels.
		mComments.setFont(getFont());

		add(sp);
		add(Box.createVerticalStrut(16));

		hbox = Box.createHorizontalBox();
		label = new JLabel("Selected folder: ");
		hbox.add(label);
		hbox.add(mSelectedFolder);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);

		add(Box.createVerticalStrut(16));

		hbox = Box.createHorizontalBox();
		label = new JLabel("Progress:");
		hbox.add(label);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);

		add(Box.createVerticalStrut(2));
		vbox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), BorderFactory.createEmptyBorder(16, 16, 16, 16)));

		hbox = Box.createHorizontalBox();
		mLabel.putClientProperty("JComponent.sizeVariant", "small");
		hbox.add(mLabel);
		hbox.add(mScannedFile);
		mScannedFile.putClientProperty("JComponent.sizeVariant", "small");
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		vbox.add(mProgressBar);
		mProgressBar.setMinimum(0);
		// The bar runs from 0 to 1000 so that setProgress can show tenths of a percent.
		mProgressBar.setMaximum(1000);

		vbox.add(Box.createVerticalStrut(16));

		hbox = Box.createHorizontalBox();

		label = new JLabel("Analyzed files: ");
		label.putClientProperty("JComponent.sizeVariant", "small");
		hbox.add(label);
		mAnalyzedFiles.putClientProperty("JComponent.sizeVariant", "small");
		// Each counter label was created with placeholder digits. Fixing its preferred and minimum
		// size at that width keeps the row from shifting as the numbers change.
		Dimension dim = mAnalyzedFiles.getPreferredSize();
		mAnalyzedFiles.setPreferredSize(dim);
		mAnalyzedFiles.setMinimumSize(dim);
		hbox.add(mAnalyzedFiles);
		hbox.add(Box.createHorizontalGlue());

		label = new JLabel("Rejected files: ");
		label.putClientProperty("JComponent.sizeVariant", "small");
		hbox.add(label);
		mRejectedFiles.putClientProperty("JComponent.sizeVariant", "small");
		dim = mRejectedFiles.getPreferredSize();
		mRejectedFiles.setPreferredSize(dim);
		mRejectedFiles.setMinimumSize(dim);
		hbox.add(mRejectedFiles);
		hbox.add(Box.createHorizontalGlue());

		mAnalyzedLabel.putClientProperty("JComponent.sizeVariant", "small");
		hbox.add(mAnalyzedLabel);
		mAnalyzedMers.putClientProperty("JComponent.sizeVariant", "small");
		dim = mAnalyzedMers.getPreferredSize();
		mAnalyzedMers.setPreferredSize(dim);
		mAnalyzedMers.setMinimumSize(dim);
		hbox.add(mAnalyzedMers);

		vbox.add(hbox);
		add(vbox);

		add(Box.createVerticalStrut(16));

		hbox = Box.createHorizontalBox();
		// Each button takes its text and enabled state from the calculator's shared action, so
		// changing the action updates the button.
		mNewButton = new JButton(mCalculator.mNewAction);
		mNewButton.setToolTipText("Start over");
		hbox.add(mNewButton);
		hbox.add(Box.createHorizontalGlue());
		mSelectButton = new JButton(mCalculator.mSelectAction);
		mSelectButton.setToolTipText("Choose folder with sequence files for analysis");
		hbox.add(mSelectButton);
		hbox.add(Box.createHorizontalGlue());
		mCalculateButton = new JButton(mCalculator.mCalculateAction);
		mCalculateButton.setToolTipText("Compute frequency data based on selected folder");
		hbox.add(mCalculateButton);
		hbox.add(Box.createHorizontalGlue());
		mSaveButton = new JButton(mCalculator.mSaveAction);
		mSaveButton.setToolTipText("Save frequency data in a file");
		hbox.add(mSaveButton);

		add(hbox);

		// fixup sizes of things

		// Equal preferred, minimum and maximum sizes fix the progress box at 480 pixels wide, or
		// at its own preferred width where its rows need more.
		int width = 480;

		dim = vbox.getPreferredSize();
		dim.width = Math.max(width, dim.width);
		vbox.setPreferredSize(dim);
		vbox.setMaximumSize(dim);
		vbox.setMinimumSize(dim);

		// All four buttons get the preferred size of the Calculate button, so the button row has
		// equal widths.
		dim = mCalculateButton.getPreferredSize();
		mNewButton.setPreferredSize(dim);
		mSaveButton.setPreferredSize(dim);
		mSelectButton.setPreferredSize(dim);

		// Capping the maximum size at the preferred size stops BoxLayout from stretching the combo
		// across the row.
		dim = mCombo.getPreferredSize();
		mCombo.setMaximumSize(dim);
		mCombo.addActionListener( new ActionListener()
		{
			public void
				actionPerformed( ActionEvent event)
				{
					// The equality check does two things. It ignores events that do not change the
					// selection, and it stops the revert in the else branch from running this
					// logic again.
					if (mCombo.getSelectedIndex() != mSelectedIndex)
						{
							// When allowToContinue returns false, the combo is restored to the
							// last accepted index. Otherwise the new index is stored and the
							// calculator is reset. The label is rewritten too; for example, index
							// 2 gives "Analyzed 8-mers: ".
							if (mCalculator.allowToContinue())
								{
									mSelectedIndex = mCombo.getSelectedIndex();
									mCalculator.reset(false);
									mAnalyzedLabel.setText(STR_ANALYZED + Integer.toString(getOligoLength()) + STR_MERS);
								}
							else
								mCombo.setSelectedIndex(mSelectedIndex);
						}
				}

		});

		mComments.getDocument().addDocumentListener(new DocumentListener()
		{
			public void
				insertUpdate(DocumentEvent event)
				{
					// Both typed edits and setText calls from setComments fire insert or remove
					// events, so either one marks the calculator dirty. changedUpdate reports only
					// attribute changes and is left empty.
					mCalculator.setDirty();
				}

			public void
				removeUpdate(DocumentEvent event)
				{
					mCalculator.setDirty();
				}

			public void
				changedUpdate(DocumentEvent event)
				{
				}
		});
	} // end of arrangeComponents


	/**
	 * resets the view to default state
	 */
	public void
	reset()
	{
		setComments(null);
		// The folder label is reset only when the calculator holds no folder, so a folder that is
		// already chosen stays shown.
		if (mCalculator.mFolder == null)
				mSelectedFolder.setText(STR_SELECT);
		mLabel.setText(STR_FILE);
		mScannedFile.setText("");
		mAnalyzedFiles.setText("0");
		mRejectedFiles.setText("0");
		mAnalyzedMers.setText("0");
	} // end of reset()

	/**
	 * Returns the selected oligo length; combo entries start at 6-mers
	 */
	public int
	getOligoLength()
	{
		// Combo indexes 0, 1 and 2 map to lengths 6, 7 and 8; for example, "7-mers" at index 1
		// gives 7.
		return mSelectedIndex + 6;
	} // end of getOligoLength()

	/**
	 * Sets new selected folder name
	 */
	public void
	setSelectedFolder(File folder)
	{
		if (folder == null)
		{
			mSelectedFolder.setText(STR_SELECT);
			mSelectedFolder.setToolTipText(null);
		}
		else
		{
			// The label shows only the folder's name, while the tooltip carries the full path.
			mSelectedFolder.setText(folder.getName());
			mSelectedFolder.setToolTipText(folder.getPath());
		}
	} // end of setSelectedFolder(File)

	/**
	 * Sets new file for scanning, or null for completion
	 */
	public void
	setScannedFile(String file)
	{
		if (file == null)
		{
			// A null file marks the end of a scan, and interrupted() decides which closing message
			// appears.
			if (mCalculator.interrupted())
				mLabel.setText(STR_INTERRUPTED);
			else
				mLabel.setText(STR_DONE);
			mScannedFile.setText("");
			mProgressBar.setValue(0);
		}
		else
		{
			// This strips the selected folder's path plus one separator, so the file must lie
			// under that folder. For example, folder /data and file /data/a/x.fa leave "a/x.fa".
			String relativePath = file.substring(mCalculator.getSelectedFolder().getPath().length() + 1);
			mScannedFile.setText(relativePath);
		}
		try
		{
			// Pauses the calling thread for 1 ms after each update. Any InterruptedException is
			// caught and ignored.
			Thread.sleep(1);
		}
		catch (InterruptedException irdexc)
		{
		}
	} // end of setScannedFile(String)

	/**
	 * Sets new progress indicators
	 */
	public void
	setProgress(int analyzedCount, int rejectedCount, int totalCount, long analyzedMers)
	{
		// The result is in tenths of a percent: (analyzed + rejected) * 1000 / total. For example,
		// 3 analyzed plus 1 rejected out of 8 gives 500, a half-full bar.
		float percent = (((float)(analyzedCount + rejectedCount)) * 1000) / totalCount;
		mAnalyzedFiles.setText(Integer.toString(analyzedCount));
		mRejectedFiles.setText(Integer.toString(rejectedCount));
		mAnalyzedMers.setText(Long.toString(analyzedMers));
		mProgressBar.setValue((int)percent);
		try
		{
			Thread.sleep(1);
		}
		catch (InterruptedException irdexc)
		{
		}
	} // end of setProgress(int, int, int, long)

	/**
	 * Sets the action the main button in the view
	 */
	public void
	setAction(Action action)
	{
		mCalculateButton.setAction(action);
		// The combo is enabled only when the calculator reports done, so the oligo length cannot
		// change during a run.
		mCombo.setEnabled(mCalculator.done());
		try
		{
			Thread.sleep(1);
		}
		catch (InterruptedException irdexc)
		{
		}
	} // end of setAction(Action)

	/**
	 * Sets new comments, null for 'disabled' state
	 */
	public void
	setComments(String comments)
	{
		if (comments == null)
		{
			// A null value clears and disables both the area and its label. Any other value
			// enables them and moves focus into the area.
			mComments.setText("");
			mComments.setEnabled(false);
			mCommentsLabel.setEnabled(false);
		}
		else
		{
			mComments.setText(comments);
			mComments.setEnabled(true);
			mCommentsLabel.setEnabled(true);
			mComments.requestFocusInWindow();
		}
	} // end of setComments(String)

	/**
	 * Retrieves comments the user had entered
	 */
	public String
	getComments()
	{
		return mComments.getText();
	} // end of getComments()

	private FrequencyCalculator mCalculator;
	/**
	 * Holds the last accepted combo index. The combo listener uses it to revert refused changes,
	 * and getOligoLength derives the length from it.
	 */
	private int mSelectedIndex = 0;
	private JComboBox mCombo = new JComboBox(new Object[]{"6-mers", "7-mers", "8-mers"});
	private JTextArea mComments = new JTextArea(5, 1);
	private JLabel mCommentsLabel = new JLabel("Comments:");
	private JLabel mSelectedFolder = new JLabel();
	private JLabel mLabel = new JLabel(STR_FILE);
	private JLabel mScannedFile = new JLabel();
	/**
	 * These placeholder digits set the fixed widths of the counters in arrangeComponents: six
	 * digits for file counts and ten for mers.
	 */
	private JLabel mAnalyzedFiles = new JLabel("000000");
	private JLabel mRejectedFiles = new JLabel("000000");
	private JLabel mAnalyzedMers = new JLabel("0000000000");
	/**
	 * The starting text assumes index 0, the 6-mers entry; the combo listener rewrites it when the
	 * selection changes.
	 */
	private JLabel mAnalyzedLabel = new JLabel(STR_ANALYZED + "6" + STR_MERS);
	private JProgressBar mProgressBar = new JProgressBar();
	private JButton mNewButton;
	private JButton mSaveButton;
	private JButton mSelectButton;
	private JButton mCalculateButton;

	public static final String STR_SELECT = "<Select>";
	public static final String STR_FILE = "File: ";
	public static final String STR_DONE = "Done.";
	public static final String STR_INTERRUPTED = "Interrupted.";
	public static final String STR_ANALYZED = "Analyzed ";
	public static final String STR_MERS = "-mers: ";

} // end of class FreqCalcView
