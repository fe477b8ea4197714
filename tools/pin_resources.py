#!/usr/bin/env python3
"""Copies src/main/res to the folder given (target/res) and pins every resource that it defines to its value in
it/audi/connectionbox/R.java (values/public.xml), declaring each id of R as an id resource.
aapt then packs that copy, so the ids of the first commit's R classes hold at run time."""
import os, re, shutil, sys
from xml.etree import ElementTree

SRC, OUT, R = 'src/main/res', sys.argv[1], 'src/main/java/it/audi/connectionbox/R.java'

values = {}
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', open(R).read(), re.S):
    for name, value in re.findall(r'int (\w+) = (\d+);', body):
        values[(kind, name)] = int(value)

shutil.rmtree(OUT, ignore_errors=True)
shutil.copytree(SRC, OUT)
defined = set()
for folder in os.listdir(OUT):
    kind = folder.split('-')[0]
    for file in os.listdir(os.path.join(OUT, folder)):
        if kind != 'values':
            defined.add((kind, file.split('.')[0]))
            continue
        for element in ElementTree.parse(os.path.join(OUT, folder, file)).getroot():
            tag = element.get('type') if element.tag == 'item' else element.tag
            tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
            if element.tag == 'declare-styleable':
                defined.update(('attr', a.get('name')) for a in element if a.get('format') or len(a))
            elif tag:
                defined.add((tag, element.get('name')))

names = {(kind, name.replace('.', '_')): name for kind, name in defined}
with open(os.path.join(OUT, 'values', 'gen_ids.xml'), 'w') as f:
    f.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % n for k, n in sorted(values) if k == 'id')
            + '</resources>\n')
with open(os.path.join(OUT, 'values', 'public.xml'), 'w') as f:
    f.write('<resources>\n')
    for (kind, name), value in sorted(values.items()):
        if kind == 'id' or (kind, name) in names:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, names.get((kind, name), name), value))
    # A resource that R does not name goes after R's last of its type, so it takes no value that R gives another.
    last = {}
    for (kind, name), value in values.items():
        last[kind] = max(last.get(kind, 0), value)
    for kind, name in sorted(k for k in names if k not in values and k[0] in last):
        last[kind] += 1
        f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, names[(kind, name)], last[kind]))
    f.write('</resources>\n')
