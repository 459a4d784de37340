#!/usr/bin/env bash
# Stand-in for the launcher's download server: Debian's nginx, as a daemon of its own (never the system
# service), serving on 127.0.0.1 only what this script makes from the sources beside it: the software's
# config parts, its jars and a JRE zip. HTTP on 18080, TLS on 18443 (self-signed, trusted through
# stubs/work/truststore.p12, password changeit), under /launcher; /missing on HTTP lacks one of its jars.
# Usage: stubs/jar-server.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work="$here/work"
pidfile="$work/nginx.pid"
http_port=18080
tls_port=18443

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

md5() { md5sum "$1" | cut -d' ' -f1; }

# the properties of one server: its jars are fetched from itself
write_config() { # folder urlSource
	local dir=$1 files="$work/www/files"
	cat > "$dir/demo.properties1" <<PROPS
urlSource=$2
jarNo0=demo-software.jar
jarMD5No0=$(md5 "$files/demo-software.jar")
jarNo1=demo-lib.jar
jarCRC32No1=$(java "$here/ZipCrcSum.java" "$files/demo-lib.jar")
jre64Zip=jre64.zip
jre64ZipMD5=$(md5 "$files/jre64.zip")
PROPS
	cat > "$dir/demo.properties2" <<PROPS
mainClass=DemoSoftware
initialHeapSize=16m
maxHeapSize=64m
gcLog=<LogRoot>/gc.log
jnlpPropertiesNo0=demo.greeting!!hello-from-launcher
PROPS
	for f in demo-software.jar demo-lib.jar jre64.zip; do ln -sf "$files/$f" "$dir/$f"; done
}

make_content() {
	rm -rf "$work/build" "$work/www"
	mkdir -p "$work/build/classes" "$work/build/lib" "$work/build/jre/bin" "$work/build/jre/lib" "$work/www/files" \
		"$work/www/http/launcher" "$work/www/http/missing" "$work/www/tls/launcher" "$work/logs" "$work/temp"
	local files="$work/www/files"
	# the software: its class and the CompanySettings.xml that the launcher's port check reads
	javac --release 8 -d "$work/build/classes" "$here/DemoSoftware.java"
	cp "$here/CompanySettings.xml" "$work/build/classes/"
	jar cf "$files/demo-software.jar" -C "$work/build/classes" .
	# a second jar of any content
	echo "Library of the demo software stand-in" > "$work/build/lib/demo-lib.txt"
	jar cf "$files/demo-lib.jar" -C "$work/build/lib" .
	# a JRE zip stand-in: a few files in folders
	echo "JRE stand-in: not a runnable java" > "$work/build/jre/bin/java"
	echo "JRE stand-in library" > "$work/build/jre/lib/rt.txt"
	echo 'JAVA_VERSION="1.8.0"' > "$work/build/jre/release"
	jar cfM "$files/jre64.zip" -C "$work/build/jre" .
	write_config "$work/www/http/launcher" "http://127.0.0.1:$http_port/launcher"
	write_config "$work/www/tls/launcher" "https://127.0.0.1:$tls_port/launcher"
	# a server whose config lists a jar that it does not hold
	write_config "$work/www/http/missing" "http://127.0.0.1:$http_port/missing"
	rm "$work/www/http/missing/demo-lib.jar"
	# the certificate names 127.0.0.1; the launcher trusts it only through the trust store made of it
	openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=127.0.0.1" -addext "subjectAltName=IP:127.0.0.1" \
		-keyout "$work/server.key" -out "$work/server.crt" 2>/dev/null
	rm -f "$work/truststore.p12"
	keytool -importcert -noprompt -alias jar-server -file "$work/server.crt" -keystore "$work/truststore.p12" \
		-storetype PKCS12 -storepass changeit >/dev/null 2>&1
	cat > "$work/nginx.conf" <<CONF
$( [ "$(id -u)" = 0 ] && echo "user root;" )
worker_processes 1;
pid $pidfile;
error_log $work/logs/error.log;
events { worker_connections 256; }
http {
	access_log $work/logs/access.log;
	client_body_temp_path $work/temp/body;
	proxy_temp_path $work/temp/proxy;
	fastcgi_temp_path $work/temp/fastcgi;
	uwsgi_temp_path $work/temp/uwsgi;
	scgi_temp_path $work/temp/scgi;
	server {
		listen 127.0.0.1:$http_port;
		root $work/www/http;
	}
	server {
		listen 127.0.0.1:$tls_port ssl;
		ssl_certificate $work/server.crt;
		ssl_certificate_key $work/server.key;
		root $work/www/tls;
	}
}
CONF
}

case "${1:-}" in
	start)
		if running; then echo "jar-server already running (pid $(cat "$pidfile"))"; exit 0; fi
		make_content
		nginx -p "$work" -c "$work/nginx.conf" -e "$work/logs/error.log"
		for _ in $(seq 50); do running && break; sleep 0.1; done
		running || { cat "$work/logs/error.log" >&2; exit 1; }
		echo "jar-server started: http://127.0.0.1:$http_port/launcher https://127.0.0.1:$tls_port/launcher"
		;;
	stop)
		if running; then kill "$(cat "$pidfile")"; echo "jar-server stopped"; else echo "jar-server not running"; fi
		;;
	*)
		echo "usage: $0 start|stop" >&2
		exit 2
		;;
esac
