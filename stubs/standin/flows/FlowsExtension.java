/*
 * STAND-IN: the stand-in server's flows extension (see stubs/standin/ExtensionRequests.java), which
 * the build packs into its own jar (flows.jar) for the stand-in to send as the client's extension
 * cache asks for it. The real flows extension is not part of this project. Written against the
 * client's extension API: one window that shows what the flows stream sends, for the addresses of
 * its context (the flows of those devices) or, with none, the server's exporters.
 */
package standin.flows;

import com.dalteren.intermapper.ext.BuiltinContext;
import com.dalteren.intermapper.ext.Context;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class FlowsExtension implements Extension {
	private final JTextArea text = new JTextArea(12, 48);
	private final EventListenerList listeners = new EventListenerList();
	private String command = "exporters";
	private volatile boolean running;

	public JComponent getComponent(Context context) {
		String[] addresses = context instanceof BuiltinContext ? ((BuiltinContext) context).getAddresses() : null;
		if (addresses != null && addresses.length > 0) {
			command = "flows " + String.join(" ", addresses);
		}
		text.setEditable(false);
		text.setText(context.getName() + ": " + command + "\n");
		return new JScrollPane(text);
	}

	/** Sends the command, then shows each piece of the answer as it comes. */
	public void start(final InputStream in, final OutputStream out, final Logger debug) {
		running = true;
		for (ExtensionListener l : listeners.getListeners(ExtensionListener.class)) {
			l.extensionStarted(this);
		}
		Thread reader = new Thread("flows window") {
			public void run() {
				try {
					out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					byte[] buf = new byte[4096];
					for (int n; running && (n = in.read(buf)) >= 0; ) {
						final String s = new String(buf, 0, n, StandardCharsets.UTF_8);
						SwingUtilities.invokeLater(() -> text.append(s));
					}
				} catch (IOException e) {
					debug.log(Level.INFO, "flows stream ended", e);
				} finally {
					running = false; // the stream's end; the window stops the extension when it closes
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void stop() {
		if (running) {
			running = false;
			for (ExtensionListener l : listeners.getListeners(ExtensionListener.class)) {
				l.extensionStopped(this);
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void addExtensionListener(ExtensionListener l) {
		listeners.add(ExtensionListener.class, l);
	}

	public void removeExtensionListener(ExtensionListener l) {
		listeners.remove(ExtensionListener.class, l);
	}
}
