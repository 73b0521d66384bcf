#!/usr/bin/env python3
"""Stand-in for the podcast's media server (the real one can't be had here).

Serves the sample episodes named in src/main/res/values/arrays.xml on http://localhost:8765
(python3 stubs/podcast_server.py [--port N]), Python 3 standard library only:
  /episode1.wav .. /episode3.wav       short tones (8 kHz mono 16-bit PCM), made at start, audio/wav
  /slow/episode1.wav .. episode3.wav   the same files sent in small chunks with short sleeps, so a
                                       download takes several seconds and can be cancelled
  /page.html                           a text/html page (not an audio type)
  anything else                        404
"""
import argparse
import io
import math
import struct
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000


def tone(freq, seconds):
	"""A sine tone as the bytes of a WAV file."""
	frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / RATE)))
		for i in range(int(RATE * seconds)))
	buf = io.BytesIO()
	with wave.open(buf, "wb") as w:
		w.setnchannels(1)
		w.setsampwidth(2)
		w.setframerate(RATE)
		w.writeframes(frames)
	return buf.getvalue()


EPISODES = {"/episode%d.wav" % n: tone(freq, 4) for n, freq in ((1, 440), (2, 554), (3, 659))}
PAGE = b"<html><body><p>Not an episode.</p></body></html>\n"


class Handler(BaseHTTPRequestHandler):
	def do_HEAD(self):
		self.do_GET(head=True)

	def do_GET(self, head=False):
		path = self.path.split("?")[0]
		slow = path.startswith("/slow/")
		body = EPISODES.get(path[5:] if slow else path)
		ctype = "audio/wav"
		if path == "/page.html":
			body, ctype = PAGE, "text/html"
		if body is None:
			self.send_error(404)
			return
		self.send_response(200)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		try:
			if head:
				return
			if not slow:
				self.wfile.write(body)
				return
			# About 64 KB in 40 chunks, 0.15 s apart: some 6 s per file
			step = len(body) // 40 + 1
			for i in range(0, len(body), step):
				self.wfile.write(body[i:i + step])
				self.wfile.flush()
				time.sleep(0.15)
		except (BrokenPipeError, ConnectionResetError):
			pass  # the client cancelled

	def log_message(self, fmt, *args):
		pass


if __name__ == "__main__":
	parser = argparse.ArgumentParser(description="Stand-in podcast media server")
	parser.add_argument("--port", type=int, default=8765)
	port = parser.parse_args().port
	server = ThreadingHTTPServer(("localhost", port), Handler)
	server.daemon_threads = True
	print("podcast stand-in serving on http://localhost:%d" % port, flush=True)
	server.serve_forever()
