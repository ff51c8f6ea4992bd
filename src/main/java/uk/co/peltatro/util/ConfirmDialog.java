/*
 * Shows a modal AWT dialog with a message label above a row of OK and Cancel buttons, and records
 * whether OK was pressed. The constructor builds the layout through jbInit and packs the window.
 * Because the dialog is modal, a caller that shows it is blocked until one of the three handlers
 * disposes it, and can then read the choice from isConfirmed.
 */
package uk.co.peltatro.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal dialog showing a message and asking the user to confirm it with
 * OK or Cancel.
 */
public class ConfirmDialog extends Dialog
{
	Panel dlgPanel = new Panel();
	Panel mainPanel = new Panel();
	Button okBtn = new Button();
	Button cancelBtn = new Button();
	Panel btnPanel = new Panel();

	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridLayout gridLayout1 = new GridLayout();
	Label messageLbl = new Label();

	/**
	 * Only the OK handler sets this to true; Cancel and closing the window leave it false, so a
	 * dismissed dialog reads as not confirmed.
	 */
	boolean confirmed = false;

	public ConfirmDialog(Frame frame, String title, String message)
	{
		super(frame, title, true);
		try
		{
			// The text is set before the layout is built so that pack sizes the window to fit the
			// message; if jbInit throws, the trace is printed and the dialog is still packed with
			// whatever was added.
			messageLbl.setText(message);
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		pack();
	}

	void cancelBtn_actionPerformed(ActionEvent e)
	{
		dispose();
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	private void jbInit() throws Exception
	{
		dlgPanel.setBackground(Color.lightGray);
		btnPanel.setLayout(gridLayout1);

		okBtn.setLabel("OK");
		okBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okBtn_actionPerformed(e);
			}
		});

		cancelBtn.setLabel("Cancel");
		gridLayout1.setHgap(4);
		cancelBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelBtn_actionPerformed(e);
			}
		});
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				this_windowClosing(e);
			}
		});

		mainPanel.add(messageLbl);

		dlgPanel.setLayout(gridBagLayout1);

		// The message row takes all spare space in both directions, while the button row below
		// keeps its natural size, centred, with 4 pixel top and bottom and 8 pixel side insets.
		dlgPanel.add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		dlgPanel.add(btnPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));

		btnPanel.add(okBtn, null);
		btnPanel.add(cancelBtn, null);

		add(dlgPanel);
	}

	void okBtn_actionPerformed(ActionEvent e)
	{
		confirmed = true;
		dispose();
	}

	void this_windowClosing(WindowEvent e)
	{
		dispose();
	}
}
