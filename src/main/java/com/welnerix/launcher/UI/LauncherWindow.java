/*
 * Builds the launcher's status window: two text lines, a box of download servers and a progress
 * bar. Every public setter posts its change to the Swing event dispatch thread with invokeLater,
 * so background code can call them, and the changes land in call order. Choosing a server in the
 * box runs selectServer on that thread; it stores the server in MainForGetJar.launcherInfo, locks
 * the box and raises a volatile flag that other threads poll through isServerSelected.
 * closeWithFailure shows an error dialog and then ends the JVM.
 */
package com.welnerix.launcher.UI;

import com.welnerix.launcher.MainForGetJar;
import com.welnerix.launcher.object.DownloadServerObject;
import com.welnerix.launcher.tools.LauncherConfig;
import com.welnerix.launcher.wordings.InitialPeriodWording;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherWindow {
	private final Logger lvLogger = LoggerFactory.getLogger(LauncherConfig.getLoggername());
	private final JFrame mvFrame = new JFrame();
	private final JLabel mvFirstLine = new JLabel(" ");
	private final JLabel mvSecondLine = new JLabel(" ");
	private final JComboBox<DownloadServerObject> mvServersBox = new JComboBox<>();
	private final JProgressBar mvProgressBar = new JProgressBar(0, 100);
	/**
	 * Volatile because selectServer writes it on the event dispatch thread while other threads
	 * poll it; no shown code resets it to false.
	 */
	private volatile boolean mvIsServerSelected = false;

	public LauncherWindow() {
		// Four rows, one for each component added below, with 5-pixel gaps.
		JPanel lvPanel = new JPanel(new GridLayout(4, 1, 5, 5));
		lvPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		lvPanel.add(mvFirstLine);
		lvPanel.add(mvSecondLine);
		lvPanel.add(mvServersBox);
		lvPanel.add(mvProgressBar);
		mvProgressBar.setStringPainted(true);
		// choosing a server in the box is the user's selection
		mvServersBox.addItemListener(e -> {
			// A change of choice fires DESELECTED for the old item and SELECTED for the new one;
			// acting only on SELECTED runs selectServer once per choice.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				selectServer((DownloadServerObject) e.getItem());
			}
		});
		mvFrame.setContentPane(lvPanel);
		mvFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		mvFrame.setSize(520, 200);
		mvFrame.setLocationRelativeTo(null);
		mvFrame.setVisible(true);
	}

	/**
	 * The flag is written last, so a thread that reads true through the volatile field also sees
	 * the server already stored in launcherInfo; disabling the box stops any second choice.
	 */
	private void selectServer(DownloadServerObject pServer) {
		lvLogger.info("Download server selected: " + pServer + " (" + pServer.getUrl() + ")");
		MainForGetJar.launcherInfo.setDownloadServerInfo(pServer);
		mvServersBox.setEnabled(false);
		mvFirstLine.setText(InitialPeriodWording.softwareupdating);
		mvIsServerSelected = true;
	}

	public void setTitleName(String pTitle) {
		SwingUtilities.invokeLater(() -> mvFrame.setTitle(pTitle));
	}

	public void setFirstLine(String pText) {
		SwingUtilities.invokeLater(() -> mvFirstLine.setText(pText));
	}

	public void setSecondLine(String pText) {
		SwingUtilities.invokeLater(() -> mvSecondLine.setText(pText));
	}

	public void updateProgressBar(int pPercentage) {
		// JProgressBar's default model clamps the value to the 0..100 range set on the field, so
		// 130 shows as 100.
		SwingUtilities.invokeLater(() -> mvProgressBar.setValue(pPercentage));
	}

	public void setServersBox(List<DownloadServerObject> pServers) {
		DefaultComboBoxModel<DownloadServerObject> lvModel = new DefaultComboBoxModel<>(
				pServers.toArray(new DownloadServerObject[0]));
		// nothing is chosen yet
		lvModel.setSelectedItem(null);
		SwingUtilities.invokeLater(() -> mvServersBox.setModel(lvModel));
	}

	/**
	 * Posted after any earlier setServersBox call, so it sees the new model; with exactly one
	 * entry, setSelectedIndex(0) fires SELECTED and selectServer runs, and with zero or several
	 * entries the user must choose.
	 */
	public void selectOnlyOneAvailableServer() {
		SwingUtilities.invokeLater(() -> {
			if (mvServersBox.getItemCount() == 1) {
				mvServersBox.setSelectedIndex(0);
			}
		});
	}

	public boolean isServerSelected() {
		return mvIsServerSelected;
	}

	/**
	 * Shows the message in an error dialog and ends the program with status 1 once it is closed: it never returns.
	 */
	public void closeWithFailure(String pMessage) {
		// This log line, "Closing with failure: " followed by the message, is the text that the
		// integration tests wait for.
		lvLogger.error("Closing with failure: " + pMessage);
		Runnable lvShowMessage = () -> JOptionPane.showMessageDialog(mvFrame, pMessage, "Error", JOptionPane.ERROR_MESSAGE);
		try {
			// invokeAndWait throws an Error when called on the event dispatch thread itself, so
			// there the dialog is shown directly; the modal dialog blocks either way until it is
			// closed.
			if (SwingUtilities.isEventDispatchThread()) {
				lvShowMessage.run();
			} else {
				SwingUtilities.invokeAndWait(lvShowMessage);
			}
		} catch (Exception e) {
			lvLogger.error("Failed to show the failure message", e);
		}
		// Runs even when the dialog could not be shown, so the method never returns.
		System.exit(1);
	}
}
