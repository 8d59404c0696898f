/*
 * The PAC helper functions, each handing on to the same method of the global pacUtils.
 */
function isPlainHostName(host) {
	return pacUtils.isPlainHostName(host);
}

function dnsDomainIs(host, domain) {
	return pacUtils.dnsDomainIs(host, domain);
}

function localHostOrDomainIs(host, hostdom) {
	return pacUtils.localHostOrDomainIs(host, hostdom);
}

function isResolvable(host) {
	return pacUtils.isResolvable(host);
}

// host may be a name: it is resolved first, and a name that can't be resolved is in no net
function isInNet(host, pattern, mask) {
	var ip = /^\d+\.\d+\.\d+\.\d+$/.test(host) ? host : dnsResolve(host);
	return ip != null && pacUtils.isInNet(ip, pattern, mask);
}

function dnsResolve(host) {
	return pacUtils.dnsResolve(host);
}

function myIpAddress() {
	return pacUtils.myIpAddress();
}

function dnsDomainLevels(host) {
	return pacUtils.dnsDomainLevels(host);
}

function shExpMatch(str, shexp) {
	return pacUtils.shExpMatch(str, shexp);
}

// weekdayRange(wd1), (wd1, wd2), (wd1, "GMT") or (wd1, wd2, "GMT"); what is left out is null
function weekdayRange(wd1, wd2, gmt) {
	if (wd2 == "GMT") {
		gmt = wd2;
		wd2 = null;
	}
	return pacUtils.weekdayRange(wd1, wd2 || null, gmt || null);
}
