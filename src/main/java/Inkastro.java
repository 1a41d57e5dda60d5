/*
 * A MIDlet that shows an options form with three gauges for board size, stack size and timeout,
 * plus instructions and credits screens, and hands the chosen values to a game canvas that it runs
 * on a new thread. The constructor builds the canvas and makes it current before loading its data.
 * It then shows the options form, or an error alert if the canvas reports failure either before or
 * after loading. Commands switch between screens, and Play goes through launch. Pause and resume
 * are passed on to the canvas, and the screen that was current at pause is restored on resume.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Inkastro extends MIDlet implements CommandListener {
	/**
	 * One alert serves every load failure; its message is set only when a failure is detected.
	 */
	private Alert errore=new Alert("Error:",null,null,AlertType.ERROR);
	private Command creditsCommand=new Command("Credits",Command.SCREEN,4);
	private Command infoCommand=new Command("Instructions",Command.SCREEN,3);
	private Command goCommand=new Command("Play",Command.SCREEN,2);
	private Command exitCommand=new Command("Exit",Command.EXIT,1);
	private Gauge g_size,g_stack,g_time;
	private Form form,info,credits;
	private StringItem info_s=new StringItem("Instrucions",
"\nWhoa, playing this game is much easier than explaining it.\n...ok, I'll try.\n\nIn this game you have to fill a big square, which we'll call board, with little squares, which we'll call \"pieces\".\n\nEvery piece has a color and a number.\n\nYou can place pieces in the board by moving the cursor with the joystick and pushing fire (or the left softkey) to place them.\nYou can place a piece only if:\n - you place it near a pyramid or near another piece\nand\n - all the adiacent already placed pieces (not diagonally, just up, down, left and right) match with the piece you're placing.\nTwo pieces match if they have either the same color or the same number.\n\nYou can see the piece you'll have to place on the top left of the screen.\n\nOnce you've filled a row or a column with pieces, all the pieces in that row or column will turn into pyramids.\n\nIf you can't (or don't want to) place a piece you can put it into the \"stack\" by pressing the right softkey.\nBy doing this, you use a slot in the stack. When you finish stack slots and you are forced to drop a piece, the game ends and you lose.\n\nYou can recall pieces from the stack and place them into the board with the number keys of your phone keyboard... in order to do this you'll have to follow the same rules you follow when you place a piece with the fire key.\n\nThe stack size (from 0 to 6) can be choosed in the options at the start of the game. If you choose less than six slots you will see red crosses on the slots that are disabled for the current game.\n\nBesides, depending on the options you choosed, you will probably have a time limit to complete your move (you should see a progress bar indicating the time left on the top right of the screen). Once this time expires you'll be forced to put the current piece in the stack (and if the stack is full you've lost).\n \n\nWell, good luck!\n\n - Paolo Verdi\n\n");
	private StringItem credits_s=new StringItem("Inkastro",
"\nGame developed by Paolo Verdi.\n\nGraphics, Java code, and all the dirty work by Paolo Verdi.\n\nThe original idea is from a Palm game I saw, unfortunately I don't know its name.\n\nMany thanks to Linus Torvalds for Linux, to GIMP developers for GIMP, to Luca Bianchi and Giorgio Neri for playtesting and brainstorming, and to Franco Gialli for showing me that there is somebody that would play this game.\n\n");
	private Command backCommand=new Command("Back",Command.SCREEN,2);
	private Display display;
	private MyCanvas canvas;
	/**
	 * Holds null until the first pause, so the first startApp leaves the form that the constructor
	 * chose on screen.
	 */
	private Displayable lastactive=null;
 	public Inkastro(){
		boolean failed=false;
		display=Display.getDisplay(this);
		canvas=new MyCanvas(this,display);
		// The canvas is checked twice, after construction and again after load, so a failure at
		// either stage sets the flag.
		if(!canvas.isOk()){
			failed=true;
		} else {
			display.setCurrent(canvas);
			canvas.load();
			if(!canvas.isOk()){
				failed=true;
			}
		}
		// The gauge runs from 0 to 5 with a default of 4, so after the +4 in commandAction the
		// board side ranges from 4 to 9, with 8 as the default.
		g_size=new Gauge("Board size (add 4... i.e. 0 means 4x4)",true,5,4);
		// The stack gauge runs from 0 to 6 slots, defaulting to 3.
		g_stack=new Gauge("Stack size",true,6,3);
		// The timeout gauge runs from 0 to 10, defaulting to 3; per its label, 0 means no limit.
		g_time=new Gauge("Timeout (0=unlimited)",true,10,3);
		form=new Form("Inkastro");
		info=new Form("Inkastro");
		credits=new Form("Inkastro");
		form.append(g_size);
		form.append(g_stack);
		form.append(g_time);
		form.addCommand(infoCommand);
		form.addCommand(creditsCommand);
		form.addCommand(goCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);

		info.append(info_s);
		info.addCommand(backCommand);
		info.setCommandListener(this);

		credits.append(credits_s);
		credits.addCommand(backCommand);
		credits.setCommandListener(this);
		
		display.setCurrent(form);
		// The form is made current first, so the alert is shown over it rather than over the
		// canvas.
		if(failed){
			errore.setString("Error loading data");
			display.setCurrent(errore);
		}
	}
	public void endfunc(){
           display.setCurrent(form);
	}
	public void launch(int gridSize,int stackSize,int timeout){
		// After a load failure, Play does nothing and the form stays on screen.
		if(!canvas.isOk()) return;
		canvas.set_gridsize(gridSize);
	        canvas.set_stacksize(stackSize);
		canvas.set_timeout(timeout);
                display.setCurrent(canvas);
		// Each call starts a fresh thread running the canvas's run method, after all three
		// settings have been applied.
		Thread thr=new Thread(canvas);
		thr.start();
	}
	public void startApp(){
		canvas.set_pause(false);
		// Setting the screen that is still current again would hide it right after, pausing the canvas.
		if(lastactive!=null && lastactive!=display.getCurrent()) display.setCurrent(lastactive);
	}
	public void pauseApp(){
		canvas.set_pause(true); 
		// The current screen is saved before setCurrent(null), which in MIDP asks for the
		// application to be moved to the background.
		lastactive=display.getCurrent();
		display.setCurrent(null);
	}
	public void commandAction(Command command,Displayable displayable){
		if(command==goCommand){
			// the size gauge starts at 0, which stands for a 4x4 board
			launch(g_size.getValue()+4,g_stack.getValue(),g_time.getValue());
		} else if(command==infoCommand){
			display.setCurrent(info);
		} else if(command==creditsCommand){
			display.setCurrent(credits);
		} else if(command==backCommand){
			display.setCurrent(form);
		} else if(command==exitCommand){
			// destroyApp is called directly because the platform does not call it after
			// notifyDestroyed, and the canvas would otherwise not be destroyed.
			destroyApp(false);
			notifyDestroyed();
		}
	}
	public void destroyApp(boolean unconditional){
		// The unconditional flag is ignored, and the canvas is destroyed in every case.
		canvas.destroy();
	}
}
