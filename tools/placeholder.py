#!/usr/bin/env python3
"""Writes a plain placeholder PNG: one solid shape on a clear ground.
usage: placeholder.py OUT.png RRGGBB [WIDTH HEIGHT [rect|oval|arrow|left]]"""
import struct, sys, zlib

def png(path, rgb, w=48, h=48, shape="rect"):
	r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
	rows = []
	for y in range(h):
		row = bytearray([0])
		for x in range(w):
			dx, dy = (x + 0.5) / w - 0.5, (y + 0.5) / h - 0.5
			if shape == "oval":
				inside = dx * dx + dy * dy <= 0.25
			elif shape == "arrow":
				inside = abs(dx) <= (y + 0.5) / h * 0.5
			elif shape == "left":
				inside = abs(dy) <= (x + 0.5) / w * 0.5
			else:
				inside = True
			row += bytes([r, g, b, 255 if inside else 0])
		rows.append(bytes(row))
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
	data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
	data += chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b"")
	open(path, "wb").write(data)

if __name__ == "__main__":
	a = sys.argv[1:]
	png(a[0], a[1], int(a[2]) if len(a) > 2 else 48, int(a[3]) if len(a) > 3 else 48, a[4] if len(a) > 4 else "rect")
