/*
 * Reads one now-playing block per refreshMeta call: it asks the server for interleaved metadata,
 * skips icy-metaint audio bytes, reads the block and keeps its trimmed text for getMetadataString.
 * Metadata stays null when the header is missing or the text is blank.
 */
package scatter.plugins;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

// Reads the now-playing text a Shoutcast/Icecast stream sends between its audio bytes.
public class IcyStreamMeta {

	private URL streamUrl;
	private String metadata = null;

	public IcyStreamMeta(URL streamUrl) {
		this.streamUrl = streamUrl;
	}

	public String getMetadataString() {
		return metadata;
	}

	public void refreshMeta() throws IOException {
		metadata = null;
		URLConnection con = streamUrl.openConnection();
		con.setRequestProperty("Icy-MetaData", "1");
		DataInputStream stream = new DataInputStream(con.getInputStream());
		try {
			String metaInt = con.getHeaderField("icy-metaint");
			if (metaInt == null) {
				return;
			}
			stream.readFully(new byte[Integer.parseInt(metaInt.trim())]);
			// The length byte counts 16-byte units, so 2 gives the 32-byte block PluginsTest sends
			// and 0 gives an empty block.
			byte[] block = new byte[stream.readUnsignedByte() * 16];
			stream.readFully(block);
			String text = new String(block, "UTF-8").trim();
			if (text.length() > 0) {
				metadata = text;
			}
		} finally {
			stream.close();
		}
	}
}
