#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to its id in R.java.
Run from the project root after res/ changes."""
import os, re, sys

RES = "src/main/res"
R = open("src/main/java/com/elridex/ohbaba/R.java", encoding="utf-8").read()
ids = {}
for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", R, re.S):
	if cls == "styleable":
		continue
	for name, val in re.findall(r"int (\w+)=(0x[0-9a-f]+);", body):
		ids[(cls, name)] = val

defined = set()
VALUE_TAGS = {"string": "string", "string-array": "array", "color": "color", "style": "style"}
for d in sorted(os.listdir(RES)):
	path = os.path.join(RES, d)
	kind = d.split("-")[0]
	for f in sorted(os.listdir(path)):
		text = open(os.path.join(path, f), encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
		if kind == "values":
			if f == "public.xml":
				continue
			for tag, name in re.findall(r"<(string-array|string|color|style)\s+name=\"([^\"]+)\"", text):
				defined.add((VALUE_TAGS[tag], name.replace(".", "_")))
			for typ, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([^\"]+)\"", text):
				defined.add((typ, name))
		else:
			defined.add((kind, f.split(".")[0]))
		for name in re.findall(r"@\+id/(\w+)", text):
			defined.add(("id", name))

missing = sorted(k for k in defined if k not in ids)
if missing:
	sys.exit("not in R.java: " + ", ".join("%s/%s" % k for k in missing))
out = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for typ, name in sorted(defined, key=lambda k: int(ids[k], 16)):
	out.append('\t<public type="%s" name="%s" id="%s"/>' % (typ, name, ids[(typ, name)]))
out.append("</resources>")
open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(out) + "\n")
