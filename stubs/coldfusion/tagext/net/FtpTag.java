package coldfusion.tagext.net;

import java.util.Map;

/**
 * Stand-in for the host server's ftp tag: the tag's attributes, by lower-case name, behind the
 * getters that the handlers call, with the tag's defaults.
 */
public class FtpTag {

	public static final String DEFAULT_CHARSET = "UTF-8";

	private final Map<String, String> attributes;

	public FtpTag(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	private String get(String name, String defaultValue) {
		String value = attributes.get(name);
		return value == null ? defaultValue : value;
	}

	private boolean is(String name, boolean defaultValue) {
		String value = get(name, defaultValue ? "yes" : "no");
		return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	public String getAction() {
		return get("action", null);
	}

	public String getConnection() {
		return get("connection", null);
	}

	public String getServer() {
		return get("server", null);
	}

	public String getUsername() {
		return get("username", null);
	}

	public String getPassword() {
		return get("password", null);
	}

	public String getKey() {
		return get("key", null);
	}

	public String getPassphrase() {
		return get("passphrase", null);
	}

	public String getFingerPrint() {
		return get("fingerprint", null);
	}

	public String getProxyserver() {
		return get("proxyserver", null);
	}

	public String getSystemType() {
		return get("systemtype", null);
	}

	public String getFileNameEncoding() {
		return get("filenameencoding", null);
	}

	public String getResult() {
		return get("result", "cfftp");
	}

	public String getDirectory() {
		return get("directory", null);
	}

	public String getLocalfile() {
		return get("localfile", null);
	}

	public String getRemotefile() {
		return get("remotefile", null);
	}

	public String getItem() {
		return get("item", null);
	}

	public String getExisting() {
		return get("existing", null);
	}

	public String getTransfermode() {
		return get("transfermode", "auto");
	}

	public String getAsciiextensionlist() {
		return get("asciiextensionlist", "txt;htm;html;cfm;cfml;shtm;shtml;css;asp;asa");
	}

	public int getPort() {
		return Integer.parseInt(get("port", isSecure() ? "22" : "21"));
	}

	public int getRetrycount() {
		return Integer.parseInt(get("retrycount", "1"));
	}

	/**
	 * The attribute is in seconds; the handlers take milliseconds.
	 */
	public long getTimeout() {
		return Long.parseLong(get("timeout", "30")) * 1000;
	}

	public boolean isSecure() {
		return is("secure", false);
	}

	public boolean isDebug() {
		return is("debug", false);
	}

	public boolean isStoponerror() {
		return is("stoponerror", true);
	}

	public boolean isFailifexists() {
		return is("failifexists", false);
	}

	public boolean getPassive() {
		return is("passive", false);
	}

	public boolean isPassiveSet() {
		return attributes.get("passive") != null;
	}
}
