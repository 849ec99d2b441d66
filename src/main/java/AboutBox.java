/*
 * Shows a small about dialog over the given frame. The constructor installs the nested panel as
 * the content pane, sizes the dialog to it, centers it and shows it at once. The panel stacks
 * three rows, each holding one label, with fixed vertical gaps between them.
 */
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements frequency counter about box
 */
public
class AboutBox extends JDialog
{
	public
	AboutBox(JFrame owner)
	{
		// The owner ties the dialog to that frame. The dialog is created modeless, so setVisible
		// returns without waiting for the user to close it.
		super(owner);
		setResizable(false);
		setContentPane(new AboutView(this));
		// pack has to run after the content pane is set and before centering, because
		// setLocationRelativeTo(null) centers the dialog on the screen using its packed size.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	} // end of AboutBox(JFrame)

	/**
	 * Implements About box view
	 */
	private static
	class AboutView extends JPanel
	{
		public
		AboutView(AboutBox box)
		{
			super();
			this.box = box;

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));

			Box hbox = Box.createHorizontalBox();
			// Glue on both sides of the label centers it in its row; each of the three rows
			// repeats this pattern.
			hbox.add(Box.createHorizontalGlue());
			JLabel label = new JLabel("FrequencyCalculator");
			hbox.add(label);
			hbox.add(Box.createHorizontalGlue());
			add(hbox);

			add(Box.createVerticalStrut(16));
			hbox = Box.createHorizontalBox();
			hbox.add(Box.createHorizontalGlue());
			label = new JLabel("Version 1.0");
			// This client property asks look and feels that support it to draw the label in a
			// smaller size.
			label.putClientProperty("JComponent.sizeVariant", "small");
			hbox.add(label);
			hbox.add(Box.createHorizontalGlue());
			add(hbox);

			add(Box.createVerticalStrut(32));
			hbox = Box.createHorizontalBox();
			hbox.add(Box.createHorizontalGlue());
			label = new JLabel("Copyright \u00a9 2009 Sample Software Co.");
			label.putClientProperty("JComponent.sizeVariant", "small");
			hbox.add(label);
			hbox.add(Box.createHorizontalGlue());
			add(hbox);
		} // end of AboutView(AboutBox)

		private	AboutBox	box;
	} // end of class AboutView

}
