package com.googlecode.ixvevio.refactor;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MultiLineLabelUI;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
	 * MessageDialog shows a message, an image (usually icon), some buttons, an
	 * optional help button and an optional list of items.
	 */

	public class MessageDialog extends DialogWrapper
	{
	  /**
	   * Logger
	   */
	  private Logger logger = Logger.getInstance(getClass().getName());

	  /**
	   * The message to display in the dialog immediately above the list and to the right of the Icon.
	   */
	  private String message;

	  /**
	   * A help key, if not <code>null</code> adds a help button to show context help when clicked.
	   */
	  private String helpKey;

	  /**
	   * The icon to display
	   */
	  private Icon icon;

	  /**
	   * Whether the dialog can be cancelled; if cancellable, the cancel button is included in the actions
	   */
	  private boolean isCancellable;

	  /**
	   * The list of options to display, if options are <code>null</code>, no list is included in the display.
	   */
	  private String[] options;

	  /**
	   * The list of options displayed to the user
	   */
	  private JList jlist;

	  /**
	   * The selection mode for items in the list
	   */
	  private int selectionMode;


	   /**
	    * MessageDialog
	    * @param title title of the dialog box
	    * @param message the message to display
	    * @param helpKey if not <code>null</code>, the help key for context help
	    * @param iconName the name (in UIManager) of the icon to display
	    * @param options the list of options, if any
	    * @param cancellable if <code>true</code> the cancel button is displayed
	    * @param project owning project
	    * @param selectionMode single vs multiple selection mode
	    */
	  public MessageDialog(final String title, final String message, final String helpKey, final String iconName,
	                       final String[] options, final boolean cancellable, final Project project, int selectionMode)
	  {
	    // The dialog is created as non-modal for the given project.
	    super(project, false);

	    // record values for create* method calls by superclass
	    this.selectionMode = selectionMode;
	    // All fields must be set before init(), because init() calls the create* methods that read
	    // them.
	    setTitle(title);
	    this.message = message;
	    this.helpKey = helpKey;
	    this.isCancellable = cancellable;
	    this.options = options;
	    setButtonsAlignment(SwingConstants.CENTER);
	    // The icon is looked up from the look-and-feel by name; an unknown name yields null and
	    // the label shows no icon.
	    icon = UIManager.getIcon(iconName);

	    // initialize our UI
	    init();
	  }

	  /**
	   * Creates actions for the dialog, which in includes (from left to right):
	   * <p><ol>
	   * <li>OK button</li>
	   * <li>Cancel button unless the dialog is created as non-cancellable</li>
	   * <li>Help button unless no help key was passed into the constructor</li>
	   * </ol></p>
	   *
	   * @return array of actions
	   */
	  protected Action[] createActions()
	  {
	    final ArrayList<Action> rc = new ArrayList<Action>();

	    // OK button
	    rc.add(getOKAction());

	    // cancel button
	    if (isCancellable)
	      rc.add(getCancelAction());

	    // help button
	    if (helpKey != null)
	      rc.add(getHelpAction());

	    // convert to array
	    return rc.toArray(new Action[rc.size()]);
	  }

	  /**
	   * Based on the constructor for this <code>MessageDialog</code>, the north panel includes the message and optional list.
	   *
	   * @return the assembled component
	   */
	  protected JComponent createNorthPanel()
	  {
	    // message label with icon if specified
	    final JLabel jmessage = new JLabel(message);
	    // MultiLineLabelUI lets the message span several lines instead of one.
	    jmessage.setUI(new MultiLineLabelUI());

	    // outer panel
	    final JPanel rc = new JPanel(new BorderLayout());
	    if (icon != null)
	    {
	      jmessage.setIcon(icon);
	      // A 10-pixel gap separates the icon from the message text.
	      jmessage.setIconTextGap(10);
	    }
	    rc.add(jmessage, BorderLayout.NORTH);

	    // list if options specified
	    if (options != null)
	    {
	      // The list exists only when options were given; otherwise jlist stays null.
	      jlist = new JList(options);
	      jlist.setSelectionMode(selectionMode);
	      rc.add(new JScrollPane(jlist), BorderLayout.CENTER);
	    }

	    // padding at the bottom
	    rc.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);
	    return rc;
	  }

	  /**
	   * Returns the preferred focused component, which is the list.
	   *
	   * @return the list
	   */
	  public JComponent getPreferredFocusedComponent()
	  {
	    // Null when no options were given, leaving focus to the dialog's default.
	    return jlist;
	  }

	  /**
	   * Gets the selected string in the list to the caller.
	   *
	   * @return Returns selected string in the list
	   */
	  public String getSelectedListOption()
	  {
	    // Throws NullPointerException if the dialog was built without options; returns null when
	    // nothing is selected.
	    return (String) jlist.getSelectedValue();
	  }

	  /**
	   * Does not add a center component.
	   *
	   * @return <code>null</code>
	   */
	  protected JComponent createCenterPanel()
	  {
	    // Returning null leaves the dialog with only the north panel and the buttons.
	    return null;
	  }

	  /**
	   * Brings up the context help as defined by <code>helpKey</code> in the constructor.
	   */
	  protected void doHelpAction()
	  {
	    HelpManager.getInstance().invokeHelp(helpKey);
	  }

	  /**
	   * Gets the indexes of the selected list items.
	   * 
	   * @return the selected items
	   */
	  public int[] getSelectedListIndexes()
	  {
	    // Throws NullPointerException if the dialog was built without options.
	    return jlist.getSelectedIndices();
	  }

} // end of MessageDialog
