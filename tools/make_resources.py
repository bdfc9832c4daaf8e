#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources.

The art and sounds are missing, so every sprite is a flat colour in the sprite format that
Sprite.load reads (its animations carry the frame counts, delays and root motion that the code
needs), every sound is a short silence, and the hint page and the enemy remaps are small data
files. Run it from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")


def png(w, h, palette, colour_at):
    """An 8-bit indexed PNG stored with uncompressed deflate, its flip offset and the 8 bytes
    (Adler-32 and IDAT CRC) of the image mirrored in x, as Sprite.load wants them."""
    def rows(mirror):
        return b"".join(b"\0" + bytes(colour_at(w - 1 - x if mirror else x, y) for x in range(w))
                        for y in range(h))

    def zdata(raw):
        return (b"\x78\x01\x01" + struct.pack("<HH", len(raw), len(raw) ^ 0xFFFF) + raw
                + struct.pack(">I", zlib.adler32(raw)))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    head = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(struct.pack(">I", c)[1:] for c in palette)))
    data = head + chunk(b"IDAT", zdata(rows(False))) + chunk(b"IEND", b"")
    flipped = rows(True)
    tail = struct.pack(">II", zlib.adler32(flipped), zlib.crc32(b"IDAT" + zdata(flipped)))
    return data, len(head) + 8 + 2 + 5, tail


def sprite(name, size, palette, modules, frames, anims, colour_at=lambda x, y: 0):
    """modules: (x, y, w, h) in the image; frames: ([(module, x, y)], (x, y, w, h) box);
    anims: lists of (frame, delay, dx, dy[, transform]), offsets in screen pixels."""
    out = struct.pack("<HI", 991, 0x00010103)
    out += struct.pack("<H", len(modules)) + b"".join(struct.pack("BBBB", *m) for m in modules)
    parts, heads, boxes = [], b"", b""
    for frame_parts, box in frames:
        heads += struct.pack("<HH", len(frame_parts), len(parts))
        parts += frame_parts
        boxes += struct.pack("bbBB", *box)
    out += struct.pack("<H", len(parts)) + b"".join(struct.pack("Bbbb", m, x, y, 0) for m, x, y in parts)
    out += struct.pack("<H", len(frames)) + heads + boxes
    actions, heads = [], b""
    for anim in anims:
        heads += struct.pack("<HH", len(anim), len(actions))
        actions += [a + (0,) * (5 - len(a)) for a in anim]
    out += struct.pack("<H", len(actions)) + b"".join(struct.pack("BBbbB", *a) for a in actions)
    out += struct.pack("<H", len(anims)) + heads
    data, offset, tail = png(size[0], size[1], palette, colour_at)
    out += struct.pack("<H", len(data)) + data + struct.pack("<H", offset) + tail
    write(name, out)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def steps(frame, delay, dxs, dy=0):
    return [(frame, delay, dx, dy) for dx in dxs]


def held(frame, count=1, delay=0):
    return [(frame, delay, 0, 0)] * count


def table(count, anims, filler):
    return [anims.get(i, filler) for i in range(count)]


# The hero (sprite 1): stand, crouch, lying, strike, arms up, guard. A move that ends in another
# state starts with a still frame: its frame 0 offset is added again when it wraps.
S, C, L, A, H, G = range(6)
HERO_FRAMES = [
    ([(0, -6, -28)], (-6, -28, 12, 28)),
    ([(1, -6, -18)], (-6, -18, 12, 18)),
    ([(2, -14, -8)], (-14, -8, 28, 8)),
    ([(0, -6, -28), (3, 6, -22)], (-6, -28, 12, 28)),
    ([(0, -6, -28), (4, -2, -38)], (-6, -28, 12, 28)),
    ([(0, -6, -28), (4, 6, -26)], (-6, -28, 12, 28)),
]
STRIKE = [(G, 1, 0, 0)] + held(A, 3, 1) + held(G, 3, 1)
REAR = [(G, 1, 0, 0)] + [(A, 1, 0, 0, 1)] * 3 + held(G, 3, 1)
HERO = {
    2: held(S, 2, 1), 4: steps(S, 2, (3, 5, 8, 10)), 6: steps(S, 1, (3, 5, 8, 10)),
    7: held(G, 2, 2), 8: held(S, 2, 2), 9: held(G, 1, 2), 10: held(S, 2, 2), 11: held(C, 1, 2),
    12: steps(C, 1, (-3, -6, -10)), 13: held(C, 1, 2) + held(S, 1, 1), 14: held(C, 1, 2) + held(S, 1, 1),
    15: held(C), 16: held(C), 17: held(C, 2, 1), 18: steps(C, 1, (-5, -10, -15, -20, -25, -30)),
    19: steps(C, 2, (3, 5, 8, 10)), 20: steps(C, 1, (-5, -10, -15, -20)), 21: steps(C, 2, (3, 5)),
    22: held(C, 2, 2),
    23: [(H, 1, 0, 0), (H, 1, 5, -5), (H, 1, 10, -9), (H, 1, 15, -12), (H, 1, 20, -13), (H, 1, 25, -12),
         (H, 1, 30, -9), (H, 1, 35, -5), (H, 1, 40, 0)],
    24: [(H, 1, 5, -2), (H, 1, 10, -3), (H, 1, 15, -2), (H, 1, 20, 0)],
    26: [(S, 1, 0, 0), (S, 1, 3, 2), (S, 1, 6, 5), (S, 1, 10, 10)], 27: held(H), 29: held(C, 2, 1),
    30: held(S, 2, 2) + held(C, 2, 2) + held(L, 4, 2),
    31: [(S, 1, 0, 0), (S, 1, 0, -5), (S, 1, 0, -10)] + steps(S, 1, (5, 10, 15, 20), -10),
    32: [(H, 1, 0, 0), (H, 1, 0, -7), (H, 1, 0, -14), (H, 1, 0, -20)] + steps(S, 1, (5, 10, 15, 20), -20),
    33: [(H, 1, 0, 0), (H, 1, 0, -10), (H, 1, 0, -20), (H, 1, 0, -30)] + steps(S, 1, (5, 10, 15, 20), -30),
    34: [(C, 2, 0, 0), (H, 2, 0, -3), (H, 2, 0, 0)], 35: [(C, 2, 0, 0), (H, 2, 0, -5), (H, 2, 0, -10)],
    36: held(H), 37: [(H, 1, 0, 0), (H, 1, 0, -10), (H, 1, 0, -20), (H, 1, 0, -30), (C, 1, 0, -40)] + steps(C, 1, (10, 20), -40),
    38: steps(C, 1, (0, -5, -10, -15, -20)) + [(H, 1, -20, 10), (H, 1, -20, 20), (H, 1, -20, 30), (H, 1, -20, 40)],
    39: [(C, 1, 0, 0), (C, 1, 5, -4), (C, 1, 10, -6), (C, 1, 15, -6), (C, 1, 20, -4), (C, 1, 25, 0)],
    40: held(H), 41: held(H, 4, 1), 42: held(H, 2, 1), 43: [(H, 1, 0, 0), (H, 1, 0, -15), (H, 1, 0, -30), (C, 1, 0, -46), (C, 1, 10, -46)],
    44: [(H, 1, 0, 0), (H, 1, 0, -12), (H, 1, 0, -25), (C, 1, 0, -36), (C, 1, 10, -36)], 45: held(H, 3, 1),
    46: held(C, 3, 1), 47: held(C, 3, 1), 48: held(G, 1, 1) + held(S, 1, 1), 49: held(G), 50: held(G, 1, 2),
    51: steps(G, 1, (3, 5, 8, 10)), 52: steps(G, 1, (-3, -5, -8, -10)), 54: STRIKE, 55: STRIKE,
    56: REAR, 57: REAR, 58: held(C, 6, 1), 59: held(C, 4, 1) + held(A, 4, 1), 60: held(A, 8, 1),
    61: steps(L, 1, (-5, -10, -15, -20)), 62: held(A, 6, 1), 63: held(G), 64: held(G, 4, 1), 65: held(S, 4, 1),
    66: held(C, 4, 1), 67: held(C, 4, 1), 74: held(G, 5, 1) + held(A, 3, 1), 75: held(A, 10, 1),
    77: [(C, 1, 5, -2), (C, 1, 10, -3), (C, 1, 15, -2), (C, 1, 20, 0)], 78: held(G, 4, 1) + held(A, 4, 1),
}

# An enemy (sprite 0): head, body, legs and a lying shape, each in two colours; the remaps of
# the types point parts at the second colour.
E_S, E_A, E_L, E_C = range(4)
ENEMY_FRAMES = [
    ([(0, -4, -28), (1, -6, -20), (2, -6, -8)], (-6, -28, 12, 28)),
    ([(0, -1, -28), (1, -4, -20), (2, -6, -8)], (-6, -28, 12, 28)),
    ([(3, -12, -8)], (-12, -8, 24, 8)),
    ([(0, -4, -24), (1, -6, -16), (2, -6, -8)], (-6, -24, 12, 24)),
]
ENEMY = {
    4: steps(E_S, 2, (3, 5, 8, 10)), 51: steps(E_S, 2, (3, 5, 8, 10)), 52: steps(E_S, 2, (-3, -5, -8, -10)),
    61: held(E_L, 6, 1), 64: held(E_C, 4, 1), 65: held(E_S, 4, 1), 66: held(E_C, 4, 1), 67: held(E_C, 4, 1),
    68: held(E_L, 6, 1), 69: held(E_S, 3, 1) + held(E_A, 2, 1) + held(E_S, 1, 1), 70: held(E_C, 2, 2),
    71: held(E_L), 72: held(E_L, 6, 1), 73: held(E_L, 6, 1),
}
# Types 2-8 turn head (0), body (1), legs (2) and the lying shape (3) to the second colour.
REMAPS = [(), (), (1, 3), (0,), (2,), (0, 1, 3), (1, 2, 3), (0, 2), (0, 1, 2, 3), (), ()]

HINTS = [
    "UP or 2 climbs a step",
    "DOWN at an edge\nto hang from it",
    "5 or FIRE to fight\nUP to guard, 0 to stop",
    "Run and jump\nover the gap",
    "Stand on the plate",
]


def main():
    os.makedirs(OUT, exist_ok=True)
    sprite("s0.bin", (48, 12), [0xC02020, 0xE0C000],
           [(0, 0, 8, 8), (0, 0, 12, 12), (0, 0, 12, 8), (0, 0, 24, 8),
            (24, 0, 8, 8), (24, 0, 12, 12), (24, 0, 12, 8), (24, 0, 24, 8)],
           ENEMY_FRAMES, table(74, ENEMY, held(E_S)), lambda x, y: x // 24)
    sprite("s1.bin", (28, 28), [0x3070FF],
           [(0, 0, 12, 28), (0, 0, 12, 18), (0, 0, 28, 8), (0, 0, 10, 4), (0, 0, 4, 10)],
           HERO_FRAMES, table(79, HERO, held(S)))
    # Pressure plates: frame 2v up and 2v+1 down for variants 0-2.
    sprite("s2.bin", (14, 3), [0xA0A0A0], [(0, 0, 14, 3), (0, 0, 14, 1)],
           [([(0, -7, -3)], (-7, -8, 14, 8)), ([(1, -7, -1)], (-7, -8, 14, 8))] * 3, [held(0)])
    # Doors and crushers, one animation set: closed, opening, open, closing (it drops at frame 10).
    sprite("s3.bin", (10, 30), [0x707080], [(0, 0, 10, 30)], [([(0, 0, -30)], (0, -30, 10, 30))],
           [held(0), [(0, 1, 0, -4 * i - 4) for i in range(8)], [(0, 0, 0, -32)],
            [(0, 1, 0, -32 + (i & 1)) for i in range(10)] + [(0, 1, 0, -12), (0, 2, 0, 0)]])
    # The pickup (animation 0) and its effect (animation 3).
    sprite("s4.bin", (8, 8), [0x30D050], [(0, 0, 6, 6), (0, 0, 8, 8), (0, 0, 4, 4)],
           [([(0, -3, -6)], (-3, -6, 6, 6)), ([(1, -4, -7)], (-4, -7, 8, 8)), ([(2, -2, -5)], (-2, -5, 4, 4))],
           [[(0, 3, 0, 0), (1, 3, 0, 0)], held(0), held(0), [(1, 2, 0, 0), (0, 2, 0, 0), (2, 2, 0, 0)]])
    # Decorations and markers: a pole (module 0), a sign (frame 0) and a lamp (animation 0).
    sprite("s5.bin", (4, 40), [0x906030], [(0, 0, 2, 40), (0, 0, 4, 12), (0, 0, 4, 4)],
           [([(1, -2, -12), (2, 2, -12)], (-2, -12, 8, 12)), ([(2, -2, -4)], (-2, -4, 4, 4))],
           [[(1, 4, 0, 0), (1, 4, 0, -1)]])
    # Hazards: up (phase 0, hurts), going down, down, coming up.
    sprite("s6.bin", (10, 6), [0xFF8020], [(0, 0, 10, 6), (0, 0, 10, 3), (0, 0, 10, 1)],
           [([(0, 0, -6)], (0, -6, 10, 6)), ([(1, 0, -3)], (0, -3, 10, 3)), ([(2, 0, -1)], (0, -1, 10, 1))],
           [held(0), [(1, 1, 0, 0), (2, 1, 0, 0)], held(2), [(2, 1, 0, 0), (1, 2, 0, 0)]])
    # The flying minion: hit effect, flying, falling.
    sprite("s7.bin", (10, 6), [0xC040E0], [(0, 0, 8, 6), (0, 0, 10, 3)],
           [([(0, -4, -6)], (-5, -6, 10, 6)), ([(1, -5, -5)], (-5, -6, 10, 6))],
           [[(1, 1, 0, 0), (0, 1, 0, 0), (1, 1, 0, 0)], [(0, 2, 0, 0), (1, 2, 0, 0)], held(1, 4, 1)])
    # Effects 0-5: dust, puffs.
    puff = [(0, 1, 0, 0), (1, 1, 0, 0), (2, 1, 0, 0), (1, 1, 0, 0)]
    sprite("s8.bin", (12, 12), [0xE0E0E0], [(0, 0, 4, 4), (0, 0, 8, 8), (0, 0, 12, 12)],
           [([(0, -2, -4)], (-2, -4, 4, 4)), ([(1, -4, -8)], (-4, -8, 8, 8)), ([(2, -6, -12)], (-6, -12, 12, 12))],
           [puff] * 6)
    # Shadows: small and wide.
    sprite("s9.bin", (12, 2), [0x101010], [(0, 0, 8, 2), (0, 0, 12, 2)],
           [([(0, -4, 0)], (0, 0, 0, 0)), ([(1, -6, 0)], (0, 0, 0, 0))], [])
    # The font: five sheets of 32 glyphs; sheet 0's module 0 gives the space width and line
    # height, its part 0 the spacing.
    for sheet in range(5):
        modules = [(0, 0, 3, 8) if sheet == 0 else (0, 0, 4, 6)] + [(0, 0, 4, 6)] * 31
        parts = [(0, 1, 0) if sheet == 0 else (0, 0, 1)] + [(i, 0, 1) for i in range(1, 32)]
        sprite("u%d.bin" % sheet, (4, 8), [0xFFFFFF], modules, [(parts, (0, 0, 0, 0))], [])
    remap = b""
    for turned in REMAPS:
        remap += bytes([len(turned)]) + b"".join(struct.pack("<HH", m, m + 4) for m in turned)
    write("remap.bin", remap)
    write("hints.bin", b"".join(h.encode("latin-1") + b"\0" for h in HINTS))
    for n in (3, 5, 7):
        silence = b"\x80" * 800
        write("snd%d.wav" % n, b"RIFF" + struct.pack("<I", 36 + len(silence)) + b"WAVEfmt "
              + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data"
              + struct.pack("<I", len(silence)) + silence)


if __name__ == "__main__":
    main()
