/*
 * Save chooser that asks before replacing an existing file.
 */
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveFileChooser extends JFileChooser {	
	public void approveSelection() {
		File file = getSelectedFile();
		if (file.exists()) {
			Object[] message = { "An item named \"" + file.getName() + "\"",
					"already exists in this location. Do you want",
					"to replace it with the one you are saving?" };
			Object[] options = { "Replace", "Cancel" };
			JOptionPane op = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
					JOptionPane.YES_NO_OPTION, null, options, options[1]);
			JDialog dialog = op.createDialog(this, "Warning");
			dialog.setVisible(true);
			Object value = op.getValue();
			// Only the Replace button approves; Cancel or closing the warning (a null value)
			// leaves the chooser open.
			if (value != null && value.equals(options[0])) {
				super.approveSelection();
			}
		} else {
			super.approveSelection();
		}
	}
}
