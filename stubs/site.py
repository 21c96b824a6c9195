#!/usr/bin/env python3
"""Stand-in for the maker's firmware site, reached as an HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort).
Usage: site.py FOLDER PORT -- serves FOLDER/<path of the requested URL>, GET and HEAD, 404 when missing."""
import functools, http.server, sys, urllib.parse

class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)

handler = functools.partial(Handler, directory=sys.argv[1])
http.server.ThreadingHTTPServer(("localhost", int(sys.argv[2])), handler).serve_forever()
