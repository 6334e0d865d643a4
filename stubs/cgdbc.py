#!/usr/bin/env python3
"""Content compiler: a stand-in for the publisher's content compiler, which can't be had here.

Reads the plain content source stubs/content/<name>.json (a tree of vertices with a type, a value
and children, plus bookmarks and image binaries) and writes databases/<name>.pdb,
<name>_strings.pdb and <name>_binaries.pdb laid out as utils/data/cgdb2/CGDB.java reads them.
Strings are stored plain (tag 2, no Huffman coding). Then `mvn -q compile antrun:run@divide`
cuts them into src/main/res/raw.

Source format:
  version        {"major", "minor", "build", "created": seconds since 1970}
  vertex_types   type names in order; a type's number is its position (children are stored
                 sorted by it, so e.g. "html" before "table type" lets HTMLMediator find the html)
  value_types    value type names
  root           a vertex: {"type", one of "string" / "file" (a string read from a file beside the
                 source) / "ref" (the "name" of another vertex) / "int" / "float" / none,
                 "name", "uid", "children": [...]}
                 A string may name a vertex as {id:NAME} (its id, for "N" and "N#x" links) or as
                 {b64:NAME} (a serialized JumpLink to it in URL-safe Base64, as utils/Base64 reads it)
  bookmarks      {"NAME": vertex name}
  binaries       [[image file, ...], ...]: binary k is an image table (CGImages) of its files
Usage: cgdbc.py [source.json] [output dir]
"""
import base64
import json
import os
import re
import struct
import sys
import time

REC_SIZE = 65000
BITS_PER_RECORD = 8 * REC_SIZE
EPOCH_1904 = 2082844800


def nb(x):
    return x.bit_length() if x > 0 else 0


def pack(values, width):
    """A table of values, width bits each, MSB first, in records as CGDB reads them."""
    if width == 0:
        return b''
    per = BITS_PER_RECORD // width
    rs = (width * per + 7) // 8
    if len(values) >= per:
        # CGDB sizes the last record by n mod per, so a full last record would be lost.
        raise ValueError('table of %d entries needs more than one record' % len(values))
    out = bytearray()
    for start in range(0, len(values), per):
        chunk = values[start:start + per]
        bits = 0
        for v in chunk:
            if v < 0 or v >= (1 << width):
                raise ValueError('%d does not fit in %d bits' % (v, width))
            bits = (bits << width) | v
        n = (len(chunk) * width + 7) // 8
        record = (bits << (n * 8 - len(chunk) * width)).to_bytes(n, 'big')
        out += record if start + per >= len(values) else record.ljust(rs, b'\0')
    return bytes(out)


def prefix(name, created, records, kind):
    """The 78-byte database header, then a record list of `records` entries."""
    head = name.encode()[:31].ljust(32, b'\0')
    stamp = created + EPOCH_1904
    head += struct.pack('>HHIIIIII4s4sII', 0, 1, stamp, stamp, 0, 0, 0, 0, kind, b'RLNT', 0, 0)
    head += struct.pack('>H', records)
    return head + b'\0' * (8 * records)


def locations(blobs):
    """(k << 16) | off locations of the blobs laid end to end, and the data."""
    locs, data = [], bytearray()
    for blob in blobs:
        o = len(data)
        locs.append(((o // REC_SIZE) << 16) | (o % REC_SIZE))
        data += blob
    return locs, bytes(data)


class Compiler:
    def __init__(self, source, base):
        self.source = source
        self.base = base
        self.vertex_types = source['vertex_types']
        self.value_types = source['value_types']
        self.strings = []
        self.string_nums = {}
        self.vertices = []
        self.names = {}

    def string(self, s):
        if s not in self.string_nums:
            self.string_nums[s] = len(self.strings)
            self.strings.append(s)
        return self.string_nums[s]

    def layout(self):
        # Breadth first: a parent's id is below its children's, and one parent's children stand
        # together, sorted by vertex type.
        queue = [(self.source['root'], 0)]
        while queue:
            node, parent = queue.pop(0)
            vid = len(self.vertices)
            self.vertices.append({'node': node, 'parent': parent})
            if 'name' in node:
                self.names[node['name']] = vid
            children = sorted(node.get('children', []), key=lambda c: self.vertex_types.index(c['type']))
            queue += [(c, vid) for c in children]
        # A sentinel child of the last vertex ends CGCursor.goNext's scans of the last siblings.
        self.vertices.append({'node': {'type': 'unused'}, 'parent': len(self.vertices) - 1})

    def link(self, match):
        vid = self.names[match.group(2)]
        if match.group(1) == 'id':
            return str(vid)
        return base64.urlsafe_b64encode(struct.pack('>HI', 6, vid)).decode()

    def value(self, node):
        if 'string' in node or 'file' in node:
            text = node.get('string')
            if text is None:
                with open(os.path.join(self.base, node['file']), encoding='utf-8') as f:
                    text = f.read()
            return 'string', self.string(re.sub(r'\{(id|b64):(\w+)\}', self.link, text))
        if 'ref' in node:
            return 'reference', self.names[node['ref']]
        if 'int' in node:
            return 'int', node['int'] & 0xFFFFFFFF
        if 'float' in node:
            return 'float', struct.unpack('>I', struct.pack('>f', node['float']))[0]
        return 'none', 0

    def compile(self):
        self.layout()
        # Names are read before anything else; they come first among the strings.
        type_strings = [self.string(t) for t in self.vertex_types]
        value_type_strings = [self.string(t) for t in self.value_types]
        bookmarks = [(self.string(b), self.names[v]) for b, v in self.source['bookmarks'].items()]
        rows = []
        for vid, vertex in enumerate(self.vertices):
            node = vertex['node']
            kind, value = self.value(node)
            rows.append([node.get('uid', vid), vertex['parent'], self.vertex_types.index(node['type']),
                         0, self.value_types.index(kind), value])
        for vid, row in enumerate(rows):
            later = [r for r in rows[vid + 1:] if r[1] == row[1] and r[2] == row[2]]
            row[3] = len(later) if vid > 0 else 0
        by_uid = sorted(range(len(rows)), key=lambda i: rows[i][0])
        if len(set(r[0] for r in rows)) != len(rows):
            raise ValueError('unique ids repeat')
        if len(self.strings) < 2:
            self.string('')
        return rows, by_uid, type_strings, value_type_strings, bookmarks

    def write(self, out_dir):
        v = self.source['version']
        rows, by_uid, type_strings, value_type_strings, bookmarks = self.compile()
        name = self.source['name']
        created = v['created']
        maj, mnr, bld = v['major'], v['minor'], v['build']

        # Strings
        blobs = [s.encode('utf-8') for s in self.strings]
        locs, data = locations(blobs)
        srn, mxsl = len(blobs), max(max(locs), 1)
        table = pack(locs, nb(mxsl))
        slp = 1
        strings = prefix(name + '_strings', created, slp + 2, b'STRS')
        strings += struct.pack('>IHHIII', 2, maj, mnr, bld, srn, mxsl) + table + data

        # Data
        vrn = len(rows)
        mxuid = max(max(r[0] for r in rows), 1)
        mxsu = max(r[3] for r in rows)
        sb, vb = nb(srn - 1), nb(vrn - 1)
        veb, vab = nb(len(self.vertex_types) - 1), nb(len(self.value_types) - 1)
        sub, uidb = nb(mxsu), nb(mxuid)
        widths = [uidb, vb, veb, sub, vab, 32, vb]
        packed = []
        for vid, row in enumerate(rows):
            fields = row + [by_uid[vid]]
            bits = 0
            for value, width in zip(fields, widths):
                bits = (bits << width) | value
            packed.append(bits)
        data_file = prefix(name, created, 0, b'DATA')
        data_file += struct.pack('>IHHIHHIIII', 4, maj, mnr, bld, len(self.vertex_types), len(self.value_types),
                                 len(bookmarks), vrn, mxuid, mxsu)
        data_file += pack(type_strings, sb) + pack(value_type_strings, sb)
        data_file += pack([(s << vb) | i for s, i in bookmarks], sb + vb)
        data_file += pack(packed, sum(widths))

        with open(os.path.join(out_dir, name + '.pdb'), 'wb') as f:
            f.write(data_file)
        with open(os.path.join(out_dir, name + '_strings.pdb'), 'wb') as f:
            f.write(strings)

        # Binaries: each an image table, byte 0 the count, 11-byte entries, then the images.
        binaries = []
        for files in self.source.get('binaries', []):
            images = []
            for image in files:
                with open(os.path.join(self.base, image), 'rb') as f:
                    images.append(f.read())
            blob = bytearray([len(images)])
            start = 1 + 11 * len(images)
            for img in images:
                width, height, kind = image_info(img)
                blob += struct.pack('>HHHBI', 24, width, height, kind, start)
                start += len(img)
            for img in images:
                blob += img
            binaries.append(bytes(blob))
        if binaries:
            locs, data = locations(binaries)
            mxbl = max(max(locs), 1)
            table = pack(locs, nb(mxbl))
            out = prefix(name + '_binaries', created, 1 + 2, b'BINS')
            out += struct.pack('>4sHHIII', b'BINS', maj, mnr, bld, len(binaries), mxbl) + table + data
            with open(os.path.join(out_dir, name + '_binaries.pdb'), 'wb') as f:
                f.write(out)


def image_info(img):
    """Width, height and CGImage type (1 GIF, 2 JPEG, 3 PNG) of an image file."""
    if img[:8] == b'\x89PNG\r\n\x1a\n':
        w, h = struct.unpack('>II', img[16:24])
        return w, h, 3
    if img[:3] == b'GIF':
        w, h = struct.unpack('<HH', img[6:10])
        return w, h, 1
    if img[:2] == b'\xff\xd8':
        i = 2
        while i < len(img):
            marker, length = img[i + 1], struct.unpack('>H', img[i + 2:i + 4])[0]
            if 0xC0 <= marker <= 0xC3:
                h, w = struct.unpack('>HH', img[i + 5:i + 9])
                return w, h, 2
            i += 2 + length
    raise ValueError('not a GIF, JPEG or PNG image')


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    source = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, 'content', 'mpr.json')
    out_dir = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, '..', 'databases')
    with open(source, encoding='utf-8') as f:
        content = json.load(f)
    os.makedirs(out_dir, exist_ok=True)
    Compiler(content, os.path.dirname(os.path.abspath(source))).write(out_dir)


if __name__ == '__main__':
    main()
