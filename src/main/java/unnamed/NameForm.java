/*
 * Shows a text-entry form for the hero's name, and either of its two commands stores a name in
 * BeginMidlet, switches the display back to the game canvas and raises scene event 1101 with "New
 * Game". The static active flag is raised whenever a form is built.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameForm extends Form
    implements CommandListener
{

	public static boolean active = false;
    TextField nameField = null;
    Form parentForm = null;
    Command okCommand, defaultCommand;
	
    public NameForm(String title, String defaultName, int maxSize)
    {
        super("");
        active = true;
        setTitle(title);
        okCommand = new Command("确定名称", Command.OK, 1);
        defaultCommand = new Command("使用默认名称", Command.BACK, 1);
        nameField = new TextField("主角:", defaultName, maxSize, TextField.ANY);
        nameField.setString(defaultName);
        append(nameField);
        addCommand(okCommand);
        addCommand(defaultCommand);
        setCommandListener(this);
    }

    public void show()
    {
        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(this);
    }

    public void commandAction(Command c, Displayable disp)
    {
    	System.out.println(nameField.getString());
        // Commands are told apart by label text, so these strings must match the labels given to
        // the Command constructors.
        if(c.getLabel().equals("确定名称"))
        {
        	// An empty field does nothing and the form stays on screen.
        	if(nameField.getString() != null && !nameField.getString().equals(""))
	        {
	            BeginMidlet.playerName = new String(nameField.getString());
	            // pendingPlay is true for a typed name and false for the default; apart from the
	            // name itself, this is the only difference between the two paths.
	            BeginMidlet.pendingPlay = true;
	            BeginMidlet.mode = BeginMidlet.MODE_NAMING;
	            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.getInstance().gameCanvas);
	            BeginMidlet.getInstance().onSceneEvent(1101,0,0,"New Game");
	            // The form's items are cleared only after the canvas is current again.
	            deleteAll();
	            BeginMidlet.getInstance().gameCanvas.enableFullScreen();
	        }
        }
        else if(c.getLabel().equals("使用默认名称"))
        {
            BeginMidlet.playerName = "汤姆";
            BeginMidlet.pendingPlay = false;
            BeginMidlet.mode = BeginMidlet.MODE_NAMING;

            Display.getDisplay(BeginMidlet.getInstance()).setCurrent(BeginMidlet.getInstance().gameCanvas);
            
            BeginMidlet.getInstance().onSceneEvent(1101,0,0,"New Game");
            deleteAll();
            BeginMidlet.getInstance().gameCanvas.enableFullScreen();

        }
    }
}
