/*
 * Runs the agent's main on the calling thread while a daemon thread reads commands from standard
 * input and acts on WMFrame.Instance(). It either prints the frame's title and button labels or
 * its visibility, or finds a labelled button in the frame or in the first showing dialog and
 * clicks its centre with a Robot. Every output line starts with "driver:".
 */
package uk.co.peltatro.webmonitor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the agent as WebMonitorAgent.main does, and clicks the buttons of its control window
 * with the mouse, as its standard input asks: "buttons", "frame <label>", "dialog <label>",
 * "showing".
 */
public class WindowDriver
{
	public static void main(String[] args) throws Exception
	{
		Thread driver = new Thread(() -> {
			try
			{
				drive();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		// A daemon thread never keeps the JVM alive, so the blocked stdin read cannot hold up
		// exit.
		driver.setDaemon(true);
		driver.start();
		WebMonitorAgent.main(args);
	}

	private static void drive() throws Exception
	{
		Robot robot = new Robot();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			// Splits off only the first word, so the label after it may contain spaces.
			String[] cmd = line.split(" ", 2);
			WMFrame frame = WMFrame.Instance();
			if ("buttons".equals(cmd[0]))
				System.out.println("driver: " + frame.getTitle() + ":" + labels(frame));
			else if ("showing".equals(cmd[0]))
				System.out.println("driver: showing=" + frame.isShowing());
			else
			{
				// Any command other than buttons, showing and frame is treated as dialog.
				Window window = "frame".equals(cmd[0]) ? frame : dialog();
				Button button = find(window, cmd[1]);
				System.out.println("driver: clicking " + cmd[1]);
				Point p = button.getLocationOnScreen();
				// Aims at the button's centre, e.g. screen corner (100, 200) with size 80x30 gives
				// (140, 215).
				robot.mouseMove(p.x + button.getWidth() / 2, p.y + button.getHeight() / 2);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				// Lets the event queue process the click before the next command is read.
				robot.waitForIdle();
			}
		}
	}

	/**
	 * Polls every 100 ms with no time limit and returns the first showing Dialog found.
	 */
	private static Window dialog() throws InterruptedException
	{
		for (;;)
		{
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					return w;
			Thread.sleep(100);
		}
	}

	/**
	 * Depth-first: each button adds a space and its label and nested containers are walked in
	 * order, e.g. OK then a panel holding Stop gives " OK Stop".
	 */
	private static String labels(Container c)
	{
		String s = "";
		for (Component child : c.getComponents())
			s += (child instanceof Button) ? " " + ((Button) child).getLabel() : (child instanceof Container) ? labels((Container) child) : "";
		return s;
	}

	/**
	 * Depth-first search for the first button with exactly this label; null when none matches.
	 */
	private static Button find(Container c, String label)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof Button && label.equals(((Button) child).getLabel()))
				return (Button) child;
			if (child instanceof Container)
			{
				Button b = find((Container) child, label);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
