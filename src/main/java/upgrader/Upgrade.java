/*
 * Replaces a local file with a download from a URL, then starts it as a jar. main takes the source
 * URL and the destination path as arguments and calls fileCopy. It launches the destination even
 * when the copy failed, so whatever file is then in place runs.
 */
package upgrader;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

public class Upgrade {

	public static boolean fileCopy(String source, String dest) {
		int step = 0;
		try {
			BufferedInputStream in = null;
			FileOutputStream fout = null;
			try {
				in = new BufferedInputStream(new URL(source).openStream());
				// download beside dest first, so a broken download leaves dest as it was
				fout = new FileOutputStream(dest + ".download");
				byte data[] = new byte[1024];
				int count;
				// Copies in 1024-byte chunks. count is the number of bytes actually read, so the
				// last partial chunk is written at its true length.
				while ((count = in.read(data, 0, 1024)) != -1) {
					fout.write(data, 0, count);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
			}
			// REPLACE_EXISTING lets the finished download overwrite the current file in a single
			// move.
			Files.move(Paths.get(dest + ".download"), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			// Any failure, in the download or the move, shows a dialog and returns false.
			JOptionPane.showMessageDialog(null, step + ":" + e.getMessage(),
					"Elvetia upgrade failed", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		
		// With fewer than two arguments, only an information dialog is shown and the program
		// exits.
		if (args.length < 2) {
			JOptionPane.showMessageDialog(null,
					"To get more information go to www.upgrade-info.example.",
					"Elvetia upgrader", JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}
		
		String upgrade = args[0];
		String current = args[1];
		if (fileCopy(upgrade, current)) {
			JOptionPane.showMessageDialog(null, "Upgrade complete.", current,
					JOptionPane.INFORMATION_MESSAGE);
		}
		ProcessBuilder pb = new ProcessBuilder("java", "-jar", current);
		try {
			pb.start();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"Elvetia upgrader", JOptionPane.ERROR_MESSAGE);
		}
	}

}
