#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources from the listing tools/packs.txt.

Run from anywhere: python3 tools/packs.py [listing]. Standard library only, deterministic.

Listing format (one item per line; blank lines and lines starting with '#' are ignored):
  pack NAME          starts a pack file (no extension), e.g. "pack sp" -> src/main/resources/sp.
                     Layout: u16 LE count N, N u32 LE offsets relative to the first data byte
                     (off[0] = 0, off[N-1] = data length), then the entries; k entries give N = k+1.
  file NAME          starts a plain file holding the single entry that follows, e.g. "file field.png".
Entries (each line is one entry, in order; a trailing token xN repeats the entry N times):
  png W H #RRGGBB[AA]   single-colour PNG, RGB (or RGBA when an alpha byte is given), 8 bits
  midi                  silent MIDI: format-0 SMF, one track of 8 s silence and End-of-Track
  wav                   silent WAV: RIFF PCM 8 kHz, 8-bit mono, 80 samples of 0x80
  amr                   silent AMR-NB: "#!AMR\\n" and 10 NO_DATA frames
  u8 V V ...            bytes; u16 V ... writes 16-bit little-endian values; V*N repeats V N times
  + u8 ... / + u16 ...  appends more values to the entry on the line above
  strings N 'T' [A-B='T'] [A='T'] ...
                        TWO entries: text bytes and end table (u16 LE count, count u16 LE end
                        positions). Item i (0..N-1) is template T with {i} replaced by i, followed
                        by a 0 separator byte; A-B='T' / A='T' override items A..B / A.
  charindex N           SpriteFont.charIndex, 256 bytes: char c >= 32 -> (c - 32) % N, others -> 0
  sprite size=WxH [modules=M] [glyphs=G] [frames=F] [anims=A aframes=K time=T[,T...]]
         [palettes=P] [gap=X]
                        SpriteFont file (flags 0x01000000, palette type 0x8888, pixels 0x5602).
                        M modules, all WxH, each one colour (palette index 0) with its X rightmost
                        columns transparent (index 1). Frame 0 holds G fmodules (fmodule i uses
                        module i % M: a font's glyphs); frames 1..F-1 hold one fmodule each
                        (module f % M). A animations of K aframes: aframe k shows frame k % F for
                        T ticks (T per animation if a list), the last aframe has time 0 (it holds).
                        P palettes of two colours each (COLOURS[p], transparent).
  level PAR Y0 Y1 Y2 [water]
                        a hole (Terrain.loadLevel), straight up the y axis: the pin, and tee set i
                        (Game.teeSet) Yi yards (100 units each) short of it. Little-endian:
                        u8 par, u8 cols, u8 rows, u16 cell size, s16 x, y of the grid corner,
                        s16 x, y of the pin, of tees 0-2 and of five CPU aim points (the pin, then
                        40, 100, 160, 220 yards short), s16 heights of the (cols+1)*(rows+1) grid
                        corners, then u8 surface kinds of the cols*rows cells, rows from the grid
                        corner up: 0 fairway, 1 tee, 2 water, 3 bunker, 4 green, 5 rough, 6 out of
                        bounds. "water" puts a pond left of the fairway.
"""
import math
import os
import shlex
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

# palette colours (RGB), one per SpriteFont palette: white first, then clearly different hues
COLOURS = [0xFFFFFF, 0xFFE040, 0xFF4040, 0x40E040, 0x40E0E0, 0x4060FF,
           0xE040E0, 0xFF9020, 0xA0A0A0, 0x90C0FF, 0xFFA0C0, 0xC0FF90]


def u16(v):
    return struct.pack('<H', v)


def u32(v):
    return struct.pack('<I', v)


def u32be(v):
    return struct.pack('>I', v & 0xFFFFFFFF)


def png(w, h, colour):
    c = colour.lstrip('#')
    px = bytes.fromhex(c)
    ctype = 6 if len(px) == 4 else 2
    raw = (b'\0' + px * w) * h

    def chunk(kind, data):
        return u32be(len(data)) + kind + data + u32be(zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    track = b'\x8c\x00\xff\x2f\x00'  # 1536 ticks (8 s) of silence, then End-of-Track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def wav():
    data = b'\x80' * 80
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + u32(len(fmt)) + fmt + b'data' + u32(len(data)) + data
    return b'RIFF' + u32(len(body)) + body


def amr():
    return b'#!AMR\n' + b'\x7c' * 10


def values(kind, tokens):
    out = b''
    for t in tokens:
        v, n = (t.split('*') + ['1'])[:2]
        out += (u16(int(v, 0)) if kind == 'u16' else bytes([int(v, 0)])) * int(n)
    return out


def strings(tokens):
    count, template = int(tokens[0]), tokens[1]
    items = [template] * count
    for t in tokens[2:]:
        rng, text = t.split('=', 1)
        a, b = (rng.split('-') + [rng])[:2]
        for i in range(int(a), int(b) + 1):
            items[i] = text
    data, ends = b'', []
    for i, t in enumerate(items):
        data += t.replace('{i}', str(i)).encode('ascii') + b'\0'
        ends.append(len(data))
    return [data, u16(count) + b''.join(u16(e) for e in ends)]


def charindex(n):
    return bytes((c - 32) % n if c >= 32 else 0 for c in range(256))


def sprite(tokens):
    o = dict(t.split('=', 1) for t in tokens)
    w, h = (int(v) for v in o['size'].split('x'))
    m, g, f = int(o.get('modules', 1)), int(o.get('glyphs', 1)), int(o.get('frames', 1))
    a, k = int(o.get('anims', 0)), int(o.get('aframes', 1))
    times = [int(t) for t in o.get('time', '1').split(',')]
    times += [times[-1]] * a
    p, gap = int(o.get('palettes', 1)), int(o.get('gap', 0))
    assert w * h <= 4096 and 0 < w < 128 and 0 < h < 128 and 0 < p <= 32 and gap < w
    assert g < 256 and f < 256 and k < 256 and m < 256
    out = b'\0\0' + u32(0x01000000)
    out += u16(m) + bytes([w, h]) * m
    fmods = [i % m for i in range(g)] + [i % m for i in range(1, f)]
    out += u16(len(fmods)) + b''.join(bytes([x, 0, 0, 0]) for x in fmods)
    out += u16(f)
    for i in range(f):
        out += bytes([g, 0]) + u16(0) if i == 0 else bytes([1, 0]) + u16(g + i - 1)
    out += bytes([0, 0, w, h]) * f
    out += u16(a * k)
    for i in range(a):
        for j in range(k):
            out += bytes([j % f, times[i] if j < k - 1 else 0, 0, 0, 0])
    out += u16(a) + b''.join(bytes([k, 0]) + u16(i * k) for i in range(a))
    out += u16(0x8888) + bytes([p, 2])
    for i in range(p):
        c = COLOURS[i % len(COLOURS)]
        out += bytes([c & 0xFF, c >> 8 & 0xFF, c >> 16 & 0xFF, 0xFF, 0, 0, 0, 0])
    pixels = (b'\0' * (w - gap) + b'\1' * gap) * h
    return out + u16(0x5602) + (u16(len(pixels)) + pixels) * m


def level(args):
    par, yards, water = int(args[0]), [int(a) for a in args[1:4]], 'water' in args
    seed, cell, cols = sum(yards), 1000, 9
    rows = -(-(max(yards) * 100 + 7500) // cell)
    x0, y0 = -cols * cell // 2, -rows * cell // 2
    pin = (0, y0 + rows * cell - 5500)
    tees = [(0, pin[1] - y * 100) for y in yards]
    aims = [pin] + [(0, pin[1] - d * 100) for d in (40, 100, 160, 220)]

    def height(x, y):  # rolling ground, no steeper than 2 percent
        return int(math.floor(80 * math.sin(y / 6000 + seed) + 40 * math.sin(x / 3000 + 2 * seed) + 0.5))

    def kind(c, r):
        x, y = x0 + c * cell + cell // 2, y0 + r * cell + cell // 2
        near = lambda p, d: math.hypot(x - p[0], y - p[1]) <= d
        if c in (0, cols - 1):
            return 6
        if near(pin, 1600):
            return 4
        if any((px - x0) // cell == c and (py - y0) // cell == r for px, py in tees):
            return 1
        if near((pin[0] - 2000, pin[1] - 500), 700) or near((pin[0] + 2000, pin[1] + 500), 700):
            return 3
        if par > 3 and near((2000, tees[2][1] + 22000), 700) and y < pin[1] - 6000:
            return 3
        if water and c == 1 and tees[0][1] + 6000 < y < pin[1] - 3000:
            return 2
        if par > 3 and abs(x) <= 1500 and tees[0][1] + 8000 < y:
            return 0
        return 5
    points = [x0, y0, pin[0], pin[1]] + [v for p in tees + aims for v in p]
    points += [height(x0 + c * cell, y0 + r * cell) for r in range(rows + 1) for c in range(cols + 1)]
    return (bytes([par, cols, rows]) + u16(cell) + struct.pack('<%dh' % len(points), *points)
            + bytes(kind(c, r) for r in range(rows) for c in range(cols)))


def entries(tokens):
    kind, args = tokens[0], tokens[1:]
    if kind == 'png':
        return [png(int(args[0]), int(args[1]), args[2])]
    if kind in ('midi', 'wav', 'amr'):
        return [globals()[kind]()]
    if kind in ('u8', 'u16'):
        return [values(kind, args)]
    if kind == 'strings':
        return strings(args)
    if kind == 'charindex':
        return [charindex(int(args[0]))]
    if kind == 'sprite':
        return [sprite(args)]
    if kind == 'level':
        return [level(args)]
    raise ValueError('unknown entry: ' + kind)


def write(kind, name, items):
    path = os.path.join(OUT, name)
    if kind == 'file':
        assert len(items) == 1, name
        data = items[0]
    else:
        assert all(items), name + ': empty entry'
        offs, pos = [0], 0
        for e in items:
            pos += len(e)
            offs.append(pos)
        data = u16(len(offs)) + b''.join(u32(x) for x in offs) + b''.join(items)
    with open(path, 'wb') as fh:
        fh.write(data)
    print('%-22s %3d entries %7d bytes' % (name, len(items), len(data)))


def main():
    listing = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'tools', 'packs.txt')
    os.makedirs(OUT, exist_ok=True)
    sections = []
    with open(listing) as fh:
        for n, line in enumerate(fh, 1):
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            try:
                t = shlex.split(line)
                if t[0] in ('pack', 'file'):
                    sections.append((t[0], t[1], []))
                elif t[0] == '+':
                    items = sections[-1][2]
                    items[-1] += values(t[1], t[2:])
                else:
                    repeat = 1
                    if len(t) > 1 and t[-1][0] == 'x' and t[-1][1:].isdigit():
                        repeat, t = int(t[-1][1:]), t[:-1]
                    sections[-1][2].extend(entries(t) * repeat)
            except Exception as ex:
                sys.exit('%s:%d: %s: %s' % (listing, n, line, ex))
    for kind, name, items in sections:
        write(kind, name, items)


if __name__ == '__main__':
    main()
