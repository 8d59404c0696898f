// Hosts of the intranet go direct; the rest through a local proxy on port 3128 when it answers.
function FindProxyForURL(url, host) {
	if (isPlainHostName(host) || dnsDomainIs(host, ".internal.test"))
		return "DIRECT";
	return "PROXY localhost:3128; DIRECT";
}
