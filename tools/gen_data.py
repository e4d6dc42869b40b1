#!/usr/bin/env python3
"""Writes every data file the game reads into src/main/resources/ (stdlib only).

Run from the repository root:  python3 tools/gen_data.py
The output is committed, so the build needs no extra step.

Layouts follow the readers: AnimationUtil (head.bfc and packs, color.bin, image.bin,
animdata.bin), GameLogic.loadData (simsui.bin), Geometry (simsworld.bin, simshouses.bin,
simscolors.bin), GameState.loadData (simsdata.bin), and the engine classes (hdr, text, fonts,
maps, sounds, moregames).  Values are big-endian.  Many fields are stored as an index into a
constant pool of the code (AnimationUtil.idMap / shortLookup / paletteLookup / idTable); the
pools are read from the Java sources and ix() turns a wanted value into its index.
Art is blank (one flat colour or transparent); animations draw palette boxes instead.
Ids tests can use: TYPES (object types), MSG (messages = interactions), CHAR (characters),
ITEM (items), HOUSES (lots and their furniture slots), MAPS (entities of the outdoor maps),
the tables of simsdata.bin below, and texts "T<id>" (page 0) / "U<id>" (page 1).
"""
import os, re, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# ---------------------------------------------------------------- byte helpers
class W(bytearray):
    """Big-endian writer with the reader's names: b = s8, u = u8, s = s16, i = s32."""
    def b(self, *v): [self.extend(struct.pack('>b', x)) for x in v]; return self
    def u(self, *v): [self.extend(struct.pack('>B', x)) for x in v]; return self
    def s(self, *v): [self.extend(struct.pack('>h', x)) for x in v]; return self
    def i(self, *v): [self.extend(struct.pack('>i', x)) for x in v]; return self


def from_code(name):
    """The initialiser {...} of the array `name` in the Java sources."""
    src = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')
    for f in sorted(os.listdir(src)):
        m = re.search(r'\[\]\s+' + name + r'\s*=\s*\{([^}]*)\}', open(os.path.join(src, f)).read())
        if m:
            return m.group(1)
    raise SystemExit('%s not found in the sources' % name)


def pool(name):
    return [int(x) for x in from_code(name).split(',')]


ID_MAP, SHORT_LOOKUP, PALETTE_LOOKUP, ID_TABLE = (
    pool('idMap'), pool('shortLookup'), pool('paletteLookup'), pool('idTable'))


def ix(p, value):
    """Index of value in pool p: what the file stores so that p[index] == value."""
    if value not in p:
        raise SystemExit('value %d is not in the pool' % value)
    return p.index(value)


def crc16(name):
    """CRC-16/CCITT (0x1021, start 0xFFFF) over the name's UTF-16BE bytes (AnimationUtil.crc16)."""
    crc = 0xFFFF
    for byte in name.encode('utf-16-be'):
        crc ^= byte << 8
        for _ in range(8):
            crc = (crc << 1 ^ 0x1021 if crc & 0x8000 else crc << 1) & 0xFFFF
    return crc


def png(w, h, rgb=(128, 128, 128), alpha=0):
    """A blank PNG: 8-bit indexed (colour type 3) with a one-entry PLTE, every pixel index 0.
    alpha 0 makes it fully transparent (tRNS), 255 a flat colour."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + (chunk(b'tRNS', bytes([alpha])) if alpha < 255 else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- images
# imageResourceNames 0..35 (AnimationUtil); frameCache column c holds image SpriteIndex[c].
IMAGES = [n[:-4] for n in re.findall(r'"([^"]+)"', from_code('imageResourceNames'))
          if n.endswith('.png')]
SPRITE_INDEX = pool('spriteIndexes')

# image.bin: 608 sprite rectangles {u8 column, s16 x, y, w, h}.  Sprite e cuts cell
# k = e // 33 of column c = e % 33: a 16x16 cell of a 4-wide grid, so every cached sheet is 64x80.
CELL, SHEET_W, SHEET_H = 16, 64, 80


def image_bin():
    w = W()
    for e in range(608):
        k = e // 33
        w.u(e % 33).s(k % 4 * CELL, k // 4 * CELL, CELL, CELL)
    return w


# color.bin: the palette, {u8 r, g, b} per entry; setPaletteColor(i) / animation kind 10.
# The code uses 0, 1, 31, 33-35, 44-48, 52, 61, 65, 69, 73; the rest are distinct fillers.
NAMED_COLOURS = {
    0: 0x101018,   # outlines, text rules
    1: 0x2850A0,   # selection bar body (layout kind 20), list rows
    31: 0x1C3C78,  # title / creation panel background
    33: 0x40A040, 34: 0xC04040, 35: 0x808080,   # option states
    44: 0xF0F0FF, 45: 0xA8B8D0,                 # icon overlay light / body
    46: 0xE8C040,  # markers (current district, chosen trait), dividers
    47: 0xDCE6F2,  # dialog / panel body
    48: 0x24344E,  # screen background, borders
    52: 0x3A64A8,  # title panel body
    53: 0xF09020,  # cursor row
    61: 0x5A7AB0, 65: 0x7A5AB0, 69: 0x80A8E0, 73: 0xA080E0,   # menu rows (plain/more-games, lit)
}
PALETTE_SIZE = 128


def colour(i):
    if i in NAMED_COLOURS:
        return NAMED_COLOURS[i]
    h, v = (i * 37) % 360, 0x50 + (i * 53) % 0xA0      # distinct hue/brightness per entry
    c = [0, 0, 0]
    seg, f = h // 60, (h % 60) * v // 60
    c[[0, 1, 1, 2, 2, 0][seg]] = v
    c[[1, 0, 2, 1, 0, 2][seg]] = f if seg % 2 == 0 else v - f
    return c[0] << 16 | c[1] << 8 | c[2]


def color_bin():
    cols = [colour(i) for i in range(PALETTE_SIZE)]
    assert len(set(cols)) == PALETTE_SIZE, 'palette colours must be distinct'
    w = W()
    for c in cols:
        w.u(c >> 16 & 255, c >> 8 & 255, c & 255)
    return w


# ---------------------------------------------------------------- animdata.bin
# 230 animations {u8 frames; frames x {s16 ms; u8 cells; cells x {u8 kind; args}}}.
# Cell kinds (AnimationUtil.loadAnimations / drawTile / drawCommand):
KIND = {'S': 0,   # sprite: s16 image.bin entry, s16 x, s16 y
        'A': 2,   # box read by getAnchor: x, y, w, h (not drawn)
        'R': 3,   # rectangle outline x, y, w, h
        'F': 4,   # filled rectangle x, y, w, h
        'E': 6,   # filled ellipse x, y, w, h
        'M': 7,   # marker x, y (getMarker / collidesWith)
        'L': 8,   # line x1, y1, x2, y2
        'C': 10}  # palette colour for the cells after it (s8 color.bin index)
ANIM_COUNT = 230


def fr(*cells, ms=100):
    return (ms, list(cells))


def box(pal, x, y, w, h, ms=100, edge=None):
    """One frame: a filled rectangle, optionally outlined in palette colour edge."""
    cells = [('C', pal), ('F', x, y, w, h)]
    if edge is not None:
        cells += [('C', edge), ('R', x, y, w - 1, h - 1)]
    return (ms, cells)


def nine_slice(pal):
    """Frames 0/2/4/6 corners, 1/5 top/bottom edge, 3/7 right/left edge (AnimationUtil
    drawFrame): 4-pixel border pieces, the edges long enough for any clip."""
    c, e, v = box(pal, 0, 0, 4, 4), box(pal, 0, 0, 176, 4), box(pal, 0, 0, 4, 208)
    return [c, e, c, v, c, e, c, v]


def options(n, pal, w=16, h=16):
    """n frames, one per choice: a tile with a small square of a distinct colour."""
    return [fr(('C', pal), ('F', -w // 2, -h // 2, w, h), ('C', 80 + k),
               ('F', -3, -3, 6, 6)) for k in range(n)]


ANIMS = {
    # ---- front end (AnimationUtil, GameLogic)
    54: [fr()],                                             # the empty animation ("none")
    55: [box(52, -70, -50, 140, 100, edge=44)],              # title, first 3 s
    56: [fr(('C', 52), ('F', -80, -70, 160, 120), ('C', 44), ('R', -80, -70, 159, 119),
            ('M', 0, -84), ('M', 0, 60)),                   # title: marker 0 text 594, 1 "press"
         fr(('M', 0, 0), ('M', -84, 100))],                 # frame 1 marker 1: text 667
    116: [box(53, -6, -4, 6, 8, 80), box(46, -6, -4, 6, 8, 80)],   # left arrow pressed
    117: [box(46, -6, -4, 6, 8, 500)],                      # left arrow idle
    118: [box(53, 0, -4, 6, 8, 80), box(46, 0, -4, 6, 8, 80)],     # right arrow pressed
    119: [box(46, 0, -4, 6, 8, 500)],                       # right arrow idle
    120: [fr(('C', 46), ('R', 0, 0, 9, 9)), box(33, 0, 0, 10, 10), box(35, 0, 0, 10, 10)],
    #      goal icon: 0 discovered, 1 completed, 2 unknown
    140: [box(46, -8, -8, 16, 16, 300), box(53, -8, -8, 16, 16, 300),
          box(33, -8, -8, 16, 16, 300)],                    # announcement icons (looping)
    147: [box(53, 0, 0, 10, 10)],                           # active goal slot
    151: [box(46, x, y, 6, 6, 120) for x, y in ((-6, -6), (0, -6), (0, 0), (-6, 0))],  # spinner
    152: [box(35, 0, 0, 7, 5), box(46, 0, 0, 7, 5)],         # scroll down arrow off / on
    153: [box(35, 0, 0, 7, 5), box(46, 0, 0, 7, 5)],         # scroll up arrow off / on
    154: [box(p, 0, 0, 5, 3) for p in (35, 45, 53)],        # scrollbar bottom cap, types 0-2
    155: [box(p, 0, 0, 5, 3) for p in (35, 45, 53)],        # scrollbar top cap
    156: [box(p, 0, 0, 5, 208) for p in (35, 45, 53)],      # scrollbar middle (clipped)
    181: [box(46, -4, -3, 4, 6)],                           # bar arrow right
    182: [box(46, 0, -3, 4, 6)],                            # bar arrow left
    183: [fr(('C', 47), ('F', -10, -12, 20, 12), ('C', 0), ('R', -10, -12, 19, 11), ('M', 0, -6))],
    184: [fr(('C', 47), ('F', -10, -12, 20, 12), ('C', 0), ('R', -10, -12, 19, 11), ('M', 0, -6))],
    188: [fr(('A', 0, 0, 8, 19), ('C', 52), ('F', 0, 0, 8, 19))],  # side frame, its clip box
    194: [box(46, -20, 0, 40, 2)],                          # trait panel rule
    195: [fr(('C', 48), ('F', 0, -16, 16, 16), ('C', 0), ('F', 0, -16, 16, 1))],  # soft-key bar
    196: [box(52, 0, -14, 3, 14)],                          # soft-key label left end
    197: [box(52, 0, -14, 176, 14)],                        # soft-key label body (clipped)
    198: [box(52, 0, -14, 3, 14)],                          # soft-key label right end
    # character creation (AnimationUtil selectItem/setSoftKeys, drawItemMenu)
    199: [box(53, -4, -3, 8, 6, 80), box(46, -4, -3, 8, 6, 80)],   # down arrow pressed
    200: [box(46, -4, -3, 8, 6, 500)],                      # down arrow
    201: [box(53, -4, -3, 8, 6, 80), box(46, -4, -3, 8, 6, 80)],   # up arrow pressed
    202: [box(46, -4, -3, 8, 6, 500)],                      # up arrow
    203: [fr(('A', -7, -7, 14, 14))],                        # colour badge box
    204: [box(45, -10, -9, 20, 18)],                        # value cell (its width is the pitch)
    205: [box(35, -28, 0, 56, 12)], 206: [box(35, -28, 0, 56, 12)], 207: [box(35, -28, 0, 56, 12)],
    208: [fr(('C', 61), ('F', -28, 0, 56, 12), ('C', 80 + k), ('F', -26, 3, 6, 6))
          for k in range(13)],                              # creation rows (13 = its list)
    209: [fr(('C', 69), ('F', -28, 0, 56, 12), ('C', 80 + k), ('F', -26, 3, 6, 6))
          for k in range(13)],                              # the same, selected
    210: [fr(('A', -44, -10, 88, 20), ('M', -50, 0), ('M', 50, 0), ('C', 47),
            ('F', -46, -12, 92, 24), ('C', 48), ('R', -46, -12, 91, 23))],  # value strip
    211: options(2, 53), 212: options(2, 61),               # gender (focused / other); arrows
    213: options(4, 53), 214: options(4, 61),               # hair style, slot 0 == 1
    215: options(4, 53), 216: options(4, 61),               # hair style, slot 0 == 0
    217: [box(52, 0, -14, 64, 14)],                         # creation list bottom edge
    218: [box(52, 0, 0, 64, 14)],                           # creation list top edge
    219: options(2, 53), 220: options(2, 61),               # option row 169 on / off
    221: options(2, 53), 222: options(2, 61),               # option row 175 on / off
    224: [fr(('C', 69), ('F', -9, -50, 18, 50), ('M', 0, -50), ('M', 0, 0), ms=400),
          fr(('C', 69), ('F', -9, -49, 18, 49), ('M', 0, -49), ('M', 0, 0), ms=400)],  # body
    227: [fr(('C', 73), ('F', -10, -52, 20, 52), ('M', 0, -52), ('M', 0, 0), ms=400),
          fr(('C', 73), ('F', -10, -51, 20, 51), ('M', 0, -51), ('M', 0, 0), ms=400)],
    225: [box(0, -6, -44, 12, 3)], 228: [box(0, -6, -46, 12, 3)],   # accessory overlay
    226: [box(90 + k, -10, -8, 20, 8) for k in range(4)],   # hair on the body, per style
    229: [box(94 + k, -10, -8, 20, 8) for k in range(4)],
}
for _id, _pal in ((131, 48), (132, 48), (133, 0), (134, 0), (135, 48), (136, 48), (137, 44)):
    ANIMS[_id] = nine_slice(_pal)   # frames: 131 list row, 132 dialog, 133-136 menu rows, 137 title
ANIMS[139] = [box(52, 0, 0, 6, 19), box(52, 0, 0, 176, 19), box(52, 0, 0, 6, 19)]  # title caps


# ---------------------------------------------------------------- world animations
# Characters and objects draw as boxes of their own colour.  A pose group (simsworld slot
# group) gives the animation per direction 0..3 as (A, A mirrored, A mirrored, A): mirroring
# (0x4000) puts the marker "nose" on the other side.
M = 0x4000


def figure(pal, h, w=6, frames=1, ms=500, dy=0):
    """A standing/sitting figure: body, head, a nose on the right; marker 0 above the head (the
    camera's point), marker 1 on it (where Zzz / smell particles rise)."""
    out = []
    for f in range(frames):
        y = -h - (f % 2) * dy
        out.append(fr(('C', pal), ('F', -w // 2, y, w, h), ('C', 44),
                      ('F', -w // 2, y - 5, w, 5), ('C', 0), ('F', w // 2, y - 3, 2, 2),
                      ('M', 0, y - 8), ('M', 0, y - 5), ms=ms))
    return out


def thing(pal, w, h, on=None):
    """An object box w x h standing on its cell, outlined; on = colour of a lit strip."""
    cells = [('C', pal), ('F', -w // 2, -h, w, h), ('C', 0), ('R', -w // 2, -h, w - 1, h - 1),
             ('M', 0, -h - 4), ('M', 0, -h)]
    if on is not None:
        cells[4:4] = [('C', on), ('F', -w // 2 + 2, -h + 2, w - 4, 3)]
    return [fr(*cells, ms=400)]


CHARACTER_ANIMS = {
    # (stand, walk, sit, lie, use, talk) per body: 0 male, 1 female
    0: (57, 58, 59, 60, 61, 62),
    1: (63, 64, 66, 69, 70, 71),
}
ICON_ANIM, DRIVE_ANIM = 72, 74       # town-map figure (move mode 2) and car (mode 3)
for _body, _ids in CHARACTER_ANIMS.items():
    _pal = 69 if _body else 73
    ANIMS[_ids[0]] = figure(_pal, 16)
    ANIMS[_ids[1]] = figure(_pal, 16, frames=2, ms=150, dy=1)
    ANIMS[_ids[2]] = figure(_pal, 11)
    ANIMS[_ids[3]] = [fr(('C', _pal), ('F', -10, -5, 20, 5), ('C', 44), ('F', -15, -5, 5, 5),
                         ('M', -12, -9), ('M', -12, -6), ms=500)]
    ANIMS[_ids[4]] = figure(_pal, 16, frames=2, ms=300, dy=2)
    ANIMS[_ids[5]] = figure(_pal, 16, frames=2, ms=250, dy=1)
ANIMS[ICON_ANIM] = [box(53, -2, -4, 4, 4, 300), box(46, -2, -4, 4, 4, 300)]
ANIMS[DRIVE_ANIM] = [box(53, -4, -3, 8, 3)]
ANIMS[18] = [fr(('C', 35), ('E', -5, -2, 10, 4))]                  # shadow under a character
ANIMS[99] = ANIMS[82] = [fr()]                                     # head/hair link tables: none
ANIMS[16] = [box(34, -3, -8, 6, 6, 250), box(46, -3, -8, 6, 6, 250)]   # broken (sparks)
ANIMS[25] = [box(35, -4, -6, 3, 3, 300), box(35, 1, -8, 3, 3, 300)]    # dirty (flies)
ANIMS[24] = ANIMS[25]                                              # smelly character
ANIMS[26] = [box(44, -2, -6, 3, 3, 200), box(44, 0, -9, 3, 3, 200)]    # steam / on marker
ANIMS[28] = [box(45, -2, -6, 3, 3, 200), box(45, 1, -9, 3, 3, 200)]    # bubbles marker
ANIMS[19] = ANIMS[20] = [box(44, 0, -4, 3, 2, 300), box(44, 2, -8, 4, 2, 300)]   # Zzz marker
ANIMS[27] = ANIMS[25]                                              # smell marker
# Object looks (animation: palette colour, width, height[, colour of its "on" strip]).
OBJECT_LOOKS = {
    75: (52, 10, 8), 76: (44, 8, 10), 77: (45, 8, 16),               # bed, toilet, fridge
    78: (35, 8, 10), 79: (35, 8, 10, 34),                            # cooker off / on
    80: (69, 8, 18), 81: (69, 8, 18, 44), 83: (0, 10, 10), 84: (0, 10, 10, 46),  # shower, TV
    85: (46, 6, 14), 86: (73, 6, 12), 87: (31, 6, 16), 88: (31, 2, 16),   # easel, guitar, door
    89: (34, 16, 8), 90: (61, 24, 24), 91: (31, 8, 16), 93: (33, 4, 14),  # car, workplace, street
    94: (65, 10, 10), 95: (33, 10, 10), 96: (53, 10, 10), 41: (46, 10, 10), 100: (35, 10, 10),
    97: (69, 10, 2), 98: (46, 4, 4)}                                 # town map; puddle, effect
for _a, _look in OBJECT_LOOKS.items():
    ANIMS[_a] = thing(*_look)
ANIMS[101] = [box(33, -3, -10, 6, 10)]   # map decoration (a tree); fixed entries name it
# Reply bubbles (GameLogic.layout via getLayoutValue: 127, 126, 125 bad .. 128, 129, 130 good).
for _k, _a in enumerate((127, 126, 125, 128, 129, 130)):
    ANIMS[_a] = [fr(('C', 47), ('F', -8, -10, 16, 10), ('C', (34, 34, 35, 33, 33, 46)[_k]),
                    ('F', -3, -8, 6, 6), ('M', 0, -5), ms=600)]


def default_anim(a):
    """Animations no screen of the front end names: a small box of its own colour."""
    return [box(60 + a % 60, -4, -8, 8, 8)]


def animdata_bin():
    w = W()
    for a in range(ANIM_COUNT):
        frames = ANIMS.get(a) or default_anim(a)
        w.u(len(frames))
        for ms, cells in frames:
            w.s(ms).u(len(cells))
            for c in cells:
                w.u(KIND[c[0]])
                if c[0] == 'C':
                    w.b(c[1])
                else:
                    w.s(*c[1:])
    return w


# ---------------------------------------------------------------- simsui.bin
# GameLogic.loadData(0): s8 rows; rows x {s8 n; n x {s8 mark; s16 idMap index of arg}};
# s8 items; items x {s16 idMap index of image id; s32 mask}.
# A row is drawn by AnimationUtil drawPanel/layoutRow: (mark, arg) items laid out top-down
# (AnimationUtil.layoutItem).  Marks used here: 1 titled panel (arg = title text, -13 = the
# title the screen set), 4 centred titled panel, 9/11 text line (arg text, -14/-15 = the
# screen's computed lines), 15 line feed, 16 wrapped text (arg = minimum lines), 20 selection bar,
# 22 weighted filler, 25 vertical padding, 27 list (arg = list mode), 28 scrolling text box,
# 30 district description box, 31 chosen-traits panel.
UI_ROWS = [
    [(4, -13), (16, 2)],                        # 0 info card: title + text (in-game notices)
    [(4, -13), (25, 4), (16, 3)],               # 1 yes/no dialog (sound prompt, confirms)
    [(1, -13), (28, 0), (22, 1)],               # 2 text page (help text, about)
    # 3 goals overview: two count lines (a text line takes no height, 15 moves down), goal list
    [(1, 283), (11, -14), (15, 0), (11, -15), (15, 0), (27, 2)],
    [(1, -13), (27, 4)],                        # 4 district goal list (list mode 4)
    [(1, -13), (27, 5), (32, 0)],               # 5 inventory grid (mode 5), price of the item
    [(1, -13), (27, 6)],                        # 6 item grid (mode 6)
    [(1, -13), (27, 7)],                        # 7 entity list (mode 7)
    [(1, -13), (27, 8)],                        # 8 active goals (mode 8)
    [(1, -13), (27, 9), (20, 0)],               # 9 item grid with a selection bar (mode 9)
    [(1, -13), (27, 3)],                        # 10 character list (mode 3)
    [(2, -13), (27, 3), (36, 0)],               # 11 character card: list, known traits
    [(1, -13), (16, 2), (27, 0)],               # 12 city list with text
    [(1, -13), (16, 2), (22, 1)],               # 13 titled text
    [(6, 0), (16, 2)],                          # 14 framed text
    [(7, 0), (11, -13), (16, 2)],               # 15 edged text with a heading line
    [(1, -13), (32, 0)],                        # 16 cost row
    [(1, -13), (34, 0)],                        # 17 resource row
    [(1, -13), (35, 0), (34, 0), (34, 1)],      # 18 skill panel: levels, both skills' supplies
    [(1, -13), (38, 0)],                        # 19 row
    [(1, 297), (16, 2), (27, 0), (30, 0)],      # 20 new game: home district list + description
    [(1, 482), (16, 2), (27, 1), (31, 0)],      # 21 new game: trait list + chosen traits
]
# Image preload list (image id, mask): 1 loaded at boot (phase 11), 2 title screen (unloaded
# at the main menu), 8 world sheets, 16 / 32 male / female body and hair sheets (loaded per
# character with its palette).  Images 4, 14, 21, 30-32, 34 load by name elsewhere.
UI_ITEMS = [(35, 1), (6, 1), (28, 1), (29, 1), (33, 2), (5, 8), (3, 8), (9, 8), (7, 8), (8, 8),
            (13, 8), (16, 32), (15, 32), (17, 32), (18, 32), (19, 32), (20, 32), (23, 16),
            (22, 16), (24, 16), (25, 16), (26, 16), (27, 16), (11, 8), (12, 8), (10, 8), (0, 8),
            (2, 8), (1, 8)]


def simsui_bin():
    w = W().b(len(UI_ROWS))
    for row in UI_ROWS:
        w.b(len(row))
        for mark, arg in row:
            w.b(mark).s(ix(ID_MAP, arg))
    w.b(len(UI_ITEMS))
    for image, mask in UI_ITEMS:
        w.s(ix(ID_MAP, image)).i(mask)
    return w


# ---------------------------------------------------------------- simsworld.bin
# Geometry.loadTiles.  Per object type: s8 category; sl baseAnim; s32 flags; sl name text;
# s16 0; s16 0; s8 footprint w; s8 footprint h; sl icon animation; s8 n; n x s16 pose group
# per mode (tileLink: 0 normal, 1 on); s8 n (<= 4); n x {s8 dx, s8 dy} use slots (cells, seen
# in direction 0); s8 n; n x sl action (message index, the first one is what autonomy uses).
# Then the pose groups (4 x sl animation, one per direction), the pose table per move mode
# (pairs of s16 group, overlay group), two skipped bytes, the tile rows, the items, the recipes.
# Type flags (Entity / GameState / Unit): 1 the cursor can select it, 16 named, 64 name from
# the house's residents, 0x80 always drawn (characters with nothing to do gather at it; not
# the hobby objects, which are the player's), 0x2000 never drawn, 0x1000 offers "go here",
# 0x4000 character, 2 / 4 / 8 / 64 offer hunger / hygiene / energy / bladder (autonomy: the
# needs' masks), 0x2000000 breaks with use, 0x4000000 gets dirty, 0x200000 any number of
# users, 0x400000 one user per use slot.
SELECT, NAMED, HOUSE_NAME, HIDDEN, GO_HERE, UNIT = 1, 16, 64, 0x2000, 0x1000, 0x4000
HUNGER, HYGIENE, ENERGY, BLADDER = 2, 4, 8, 64
BREAKS, DIRTY, SHARED, PER_SLOT = 0x2000000, 0x4000000, 0x200000, 0x400000
FRONT, AROUND = [(1, 0)], [(1, 0), (0, 1), (-1, 0), (0, -1)]

# Messages (simsdata.bin) the object types offer; their ids are fixed by the code.
MSG = dict(IDLE=0, LISTEN=2, HOLD_ON=3, ACCIDENT=4, HAPPY=5, SAD=6, REACT_OK=10,
           REACT_BEST=11, REACT_BAD=12, REACT_LOVE=13, WATCH_B=15, WATCH_A=16, WATCH=17,
           GREET=19, CHAT=32, JOKE=40, COMPLIMENT=54, PROMOTION=63, GO_HERE=70, CLEAN=73,
           REPAIR=74, TOILET=77, TOILET2=78, SNACK=83, COOK=84, CHANNEL_A=87, CHANNEL_B=88,
           SHOWER=90, SLEEP=91, NAP=92, TV_ON=93, TV_OFF=94, MOP=99, DOOR_OPEN=100,
           DOOR_CLOSE=101, LEAVE=102, DOORBELL=103, PAINT=104, PLAY=105, VISIT=108, APPLY=109,
           WORK=112, TRAVEL=113, SHOP=85, USE_ITEM=86)

# Object types: index = type id (the code fixes 0/1 characters, 2/3 entry spots, 5 effect,
# 6 floating number, 7 puddle, 9 door, 13 door leaf, 24 map decoration, 25 the home on the town
# map, 29/30 district entrances; categories 2 bath, 8 bed/seat, 9 door, 12 fridge,
# 15 shower, 17 cooker, 20 switchable).
#    type: (name text, category, flags, footprint, use slots, actions, look off, look on)
TYPES = {
    0: (434, 0, SELECT | UNIT | PER_SLOT, (1, 1), AROUND, ['SHOP', 'USE_ITEM', 'WORK'],
        None, None),                                                 # the player
    1: (434, 0, SELECT | UNIT | PER_SLOT, (1, 1), AROUND, [], None, None),    # other characters
    2: (434, 0, HIDDEN | SHARED, (0, 0), [], [], None, None),        # residents enter a lot here
    3: (434, 0, HIDDEN | SHARED, (0, 0), [], [], None, None),        # guests / travellers arrive
    4: (436, 0, SELECT | NAMED, (2, 1), FRONT, ['TRAVEL'], 89, None),          # car (exit point)
    5: (434, 0, HIDDEN, (0, 0), [], [], 98, None),                   # short effect
    6: (434, 0, 0, (0, 0), [], [], None, None),                      # floating amount
    7: (437, 0, SELECT | NAMED, (0, 0), FRONT, ['MOP'], 97, None),             # puddle
    8: (439, 8, SELECT | NAMED | ENERGY | PER_SLOT, (1, 2), FRONT, ['SLEEP', 'NAP'], 75, None),
    9: (440, 9, SELECT | NAMED | SHARED, (1, 1), [(1, 0), (-1, 0)], ['LEAVE', 'TRAVEL'], 87, 88),
    10: (434, 0, HIDDEN | 0x80 | PER_SLOT, (0, 0), AROUND, [], None, None),   # residents gather
    11: (434, 0, SELECT | BLADDER | DIRTY, (1, 1), FRONT, ['TOILET'], 76, None),   # (64: unnamed)
    12: (442, 12, SELECT | NAMED | HUNGER | BREAKS, (1, 1), FRONT, ['SNACK'], 77, 77),   # fridge
    13: (434, 0, HIDDEN, (0, 0), [], [], None, None),                # second leaf of a door
    15: (444, 15, SELECT | NAMED | HYGIENE | DIRTY, (1, 1), FRONT, ['SHOWER'], 80, 81),  # shower
    17: (445, 17, SELECT | NAMED, (1, 1), FRONT, ['COOK'], 78, 79),            # cooker (recipes)
    18: (446, 0, SELECT | NAMED, (1, 1), FRONT, ['PLAY'], 86, None),   # instrument
    19: (448, 0, SELECT | NAMED, (2, 2), FRONT, ['WORK', 'APPLY'], 90, None),  # career 0's workplace
    20: (449, 20, SELECT | NAMED | BREAKS, (1, 1), FRONT,
         ['WATCH', 'TV_ON', 'TV_OFF', 'CHANNEL_A', 'CHANNEL_B'], 83, 84),      # TV
    21: (450, 0, SELECT | NAMED, (1, 1), FRONT, ['PAINT'], 85, None),  # easel
    22: (451, 0, SELECT | NAMED | GO_HERE, (1, 1), FRONT, ['TRAVEL'], 91, None),   # street: home
    23: (452, 0, SELECT | NAMED | GO_HERE, (1, 1), FRONT, ['TRAVEL'], 93, None),   # to the town map
    24: (434, 0, 0, (0, 0), [], [], None, None),                     # map decoration
    25: (453, 0, SELECT | NAMED | 0x80, (1, 1), FRONT, ['TRAVEL'], 41, None),  # town map: home
    26: (457, 0, SELECT | NAMED | HOUSE_NAME | 0x80, (1, 1), FRONT, ['TRAVEL'], 94, None),  # house 1
    27: (458, 0, SELECT | NAMED | 0x80, (1, 1), FRONT, ['TRAVEL'], 100, None),  # town map: street
    29: (459, 0, SELECT | NAMED | 0x80, (1, 1), FRONT, ['TRAVEL'], 95, None),   # art district
    30: (460, 0, SELECT | NAMED | 0x80, (1, 1), FRONT, ['TRAVEL'], 96, None),   # festival district
}
TYPE_COUNT = 31                      # ids 14, 16, 28 are unused (written like type 24)


def groups():
    """Pose groups: 0 = none; then one per character pose, then one per object look."""
    gs = [(54, 54, 54, 54)]
    index = {}

    def add(a):
        if a not in index:
            index[a] = len(gs)
            gs.append((a, a | M, a | M, a) if a | M in SHORT_LOOKUP else (a, a, a, a))
        return index[a]
    for ids in CHARACTER_ANIMS.values():
        [add(a) for a in ids]
    add(ICON_ANIM), add(DRIVE_ANIM)
    for t in TYPES.values():
        [add(a) for a in t[6:8] if a is not None]
    return gs, index


GROUPS, GROUP_OF = groups()
# Pose index (Unit.setAnimation / messages' pose column) -> which of the six animations.
POSE_KIND = {1: 1}
POSE_KIND.update({p: 2 for p in (16, 18, 19, 20, 22, 23, 24, 25, 55)})   # seated
POSE_KIND.update({p: 3 for p in (15, 17, 48, 49, 50)})                    # lying
POSE_KIND.update({p: 4 for p in (4, 29, 30, 31, 37, 38, 39)})             # using an object
POSE_KIND.update({p: 5 for p in (7, 27, 33, 34, 35, 36)})                 # talking / reacting
POSES = 56


def pose_table():
    rows = []
    for body in (0, 1):
        ids = CHARACTER_ANIMS[body]
        rows.append([GROUP_OF[ids[POSE_KIND.get(p, 0)]] for p in range(POSES)])
    rows.append([GROUP_OF[ICON_ANIM]])      # move mode 2: the town map
    rows.append([GROUP_OF[DRIVE_ANIM]])     # move mode 3: driving on the town map
    return rows


# Tile rows (Geometry.buildLot builds house lots from them; row 32 = town-map road tiles,
# row 33 = tiles that block outdoors).  A tile indexes the 8x4 cells of a 64x64 tileset
# (8 columns, 16 rows).  All rows are 4 long, since an index found in one row is used in
# another; rows 3..31 get tiles of their own (skipping 16, 48, 52, 56, which buildLot writes
# itself), so no search finds a tile of another row.
TILE_GROUND, TILE_ROAD, TILE_GRASS, TILE_BLOCK = 1, 2, 3, 5
TILESET = 64
_free = iter(t for t in range(4, 128) if t not in (16, 48, 52, 56))
ROWS = [[TILE_GRASS] * 4] * 3 + [[next(_free) for _ in range(4)] for _ in range(3, 32)] \
    + [[TILE_ROAD] * 4, [TILE_BLOCK] * 4]

# Items (Geometry "sprites": itemNames = name, itemFlags = flags, spriteFlagsA = the most one
# can own; description, price and icon frame are for the inventory screens).  Ids fixed by the
# code: 0-2 easel tiers and 7-9 instrument tiers (GameState.getQueryValue), 5/12 medicine and
# 6/13 tonic (useMedicine); supplies are the skills' targets.  Flag 0x400: usable ("use item").
#         (name, description, flags, price, icon, max count)
ITEMS = [(689, 305, 0, 100, 0, 1), (690, 308, 0, 300, 1, 1), (691, 309, 0, 600, 2, 1),  # easels
         (692, 310, 0, 10, 3, 9), (693, 311, 0, 10, 4, 9),                # paint, canvas
         (694, 312, 0x400, 20, 5, 3), (695, 313, 0x400, 20, 6, 3),        # medicine, tonic
         (696, 314, 0, 100, 7, 1), (697, 315, 0, 300, 8, 1), (698, 316, 0, 600, 9, 1),  # guitars
         (699, 317, 0, 10, 10, 9), (700, 318, 0, 10, 11, 9),              # strings, sheets
         (701, 319, 0x400, 20, 12, 3), (702, 320, 0x400, 20, 13, 3),      # medicine, tonic
         (718, 321, 0, 5, 14, 9), (676, 322, 0, 0, 15, 3)]                # vegetables, salad
# Item 25 is the car (Unit.isOnFavorableTerrain: the player drives on the town map's roads),
# not for sale; 16-24 are unused fillers up to it.
ITEMS += [(434, 434, 0, 0, 0, 1)] * 9 + [(434, 434, 0, 0, 15, 1)]
ITEM = dict(EASEL=0, PAINT=3, CANVAS=4, MEDICINE=5, TONIC=6, GUITAR=7, STRINGS=10, SHEETS=11,
            VEGETABLES=14, SALAD=15, CAR=25)
# Recipes (Geometry groups): (dish item naming it, nutrition in need units, ingredient items).
RECIPES = [(ITEM['SALAD'], 60, [ITEM['VEGETABLES']])]


def simsworld_bin():
    sl = lambda v: ix(SHORT_LOOKUP, v)
    w = W().s(TYPE_COUNT)
    for t in range(TYPE_COUNT):
        name, cat, flags, (fw, fh), slots, acts, off, on = TYPES.get(t, TYPES[24])
        links = [] if off is None else [GROUP_OF[off], GROUP_OF[on if on is not None else off]]
        w.b(cat).s(sl(54 if links else (off or 54))).i(flags).s(sl(name))
        w.s(0, 0).b(fw, fh).s(sl(off if off is not None else 54))
        w.b(len(links)).s(*links)
        w.b(len(slots))
        for dx, dy in slots:
            w.b(dx, dy)
        w.b(len(acts)).s(*[sl(MSG[a]) for a in acts])
    w.s(len(GROUPS))
    for g in GROUPS:
        w.s(*[sl(a) for a in g])
    table = pose_table()
    w.b(len(table))
    for row in table:
        w.b(len(row))
        for group in row:
            w.s(group, 0)                 # (group, overlay group 0 = none)
    w.b(0, 0).b(len(ROWS))
    for row in ROWS:
        w.b(len(row)).b(*row)
    w.b(len(ITEMS))
    for name, desc, flags, price, icon, most in ITEMS:
        w.s(sl(name), sl(desc)).i(flags).s(price, icon).b(most)
    w.b(len(RECIPES))
    for n, (dish, food, parts) in enumerate(RECIPES):
        w.b(dish, food, len(parts)).b(*parts)
    return w


# ---------------------------------------------------------------- simshouses.bin
# Geometry.loadRules: s8 houses; per house {pl town-map type of the house; s8 rooms;
# rooms x {s8 x, y, w, h (cells); pl floor style; pl edge style}; s8 openings; openings x
# {s8 x, y, length}; s16 slots; slots x {s8 x, y; pl object type; pl direction}}.
# House 0 is the player's home (its slots are the saved furniture), house 1 the neighbour's.
# buildLot walls the front 4 cells of a room, so everything stands in its back part; the
# door is an opening in the left wall.  Slot types 2 / 3 mark where residents / guests enter.
HOUSES = [
    dict(ref=25, rooms=[(-8, -8, 14, 14, 0, 0)], openings=[(-9, -3, 1)],
         slots=[(-3, -3, 2, 0), (-7, -3, 3, 0), (-9, -3, 9, 0), (-7, -7, 8, 0), (1, -8, 12, 1),
                (-1, -8, 17, 1), (2, -6, 15, 2), (2, -3, 11, 2), (2, 1, 20, 2), (-7, 1, 21, 0),
                (-5, -8, 18, 1), (-12, -3, 4, 0)]),
    dict(ref=26, rooms=[(-6, -6, 12, 12, 0, 0)], openings=[(-7, -1, 1)],
         slots=[(-2, -2, 2, 0), (-5, -1, 3, 0), (-7, -1, 9, 0), (-5, -5, 8, 0), (1, 0, 20, 2),
                (1, -6, 12, 1)]),
]


def simshouses_bin():
    pl = lambda v: ix(PALETTE_LOOKUP, v)
    w = W().b(len(HOUSES))
    for h in HOUSES:
        w.s(pl(h['ref'])).b(len(h['rooms']))
        for x, y, rw, rh, floor, edge in h['rooms']:
            w.b(x, y, rw, rh).s(pl(floor), pl(edge))
        w.b(len(h['openings']))
        for o in h['openings']:
            w.b(*o)
        w.s(len(h['slots']))
        for x, y, kind, direction in h['slots']:
            w.b(x, y).s(pl(kind), pl(direction))
    return w


# ---------------------------------------------------------------- simscolors.bin
# Geometry.loadTables: s8 n; n x {s8 len; len x s32 colour}; s8 m; m x {s8 len; len x s8}.
# Int tables 5, 16, 25, 35-39 are the colours of the body and hair sheets that applyPalette
# replaces (character appearance 1, 3..9); byte table k lists, per choice of appearance
# slot (1, 3, 4, ..., 9), the int table with the colours that replace them.  Every list has
# four colours (outline, base, shade, light: the creation screen's swatch uses 1..3); eight
# lists of four fill the 32-entry buffers exactly.  Tables 4 and 6 (the optional rows 174 and
# 167) have one choice more than tables 3 and 5: switching the row on sets slot 6 / 8 to
# slot 5 / 7 plus one (AnimationUtil.setValueAndLayout).
SOURCE_TABLES = [5, 16, 25, 35, 36, 37, 38, 39]       # applyPalette order: 1, 3, 4, ..., 9
CHOICES = [3, 4, 2, 7, 8, 3, 4, 6]                     # choices per byte table 0..7
INT_TABLES = 48


def colour_tables():
    ints, rows = {}, []
    free = iter(i for i in range(INT_TABLES) if i not in SOURCE_TABLES)
    for k, n in enumerate(CHOICES):
        ints[SOURCE_TABLES[k]] = [0x010101 * (k + 1) + 0x100000 * j for j in range(4)]
        row = []
        for c in range(n):
            t = next(free)
            base = colour(30 + 8 * k + c)
            ints[t] = [0x101010, base, base * 7 // 8 & 0xFEFEFE, base | 0x202020]
            row.append(t)
        rows.append(row)
    for t in range(INT_TABLES):
        ints.setdefault(t, [0x101010, 0x808080, 0x606060, 0xA0A0A0])
    return [ints[t] for t in range(INT_TABLES)], rows


def simscolors_bin():
    ints, rows = colour_tables()
    w = W().b(len(ints))
    for t in ints:
        w.b(len(t)).i(*t)
    w.b(len(rows))
    for r in rows:
        w.b(len(r)).b(*r)
    return w


# ---------------------------------------------------------------- simsdata.bin
# GameState.loadData; "it" = s16 index into AnimationUtil.idTable.  Need / stat amounts are
# 16.16 (U = one unit of a 0..100 need).
U = 65536
# Skills (0 art / painting at the easel, 1 music at the instrument): it name; 2 x {it supply
# item; s8 uses per supply}; 5 x s32 experience per use at level 0..4 (a level = 65536, half
# at home); 6 x it text per level 0..5.
SKILLS = [(483, [(ITEM['PAINT'], 3), (ITEM['CANVAS'], 4)], [485, 486, 429, 430, 431, 432]),
          (484, [(ITEM['STRINGS'], 3), (ITEM['SHEETS'], 4)], [486, 485, 433, 432, 431, 430])]
SKILL_XP = 32768                                        # two uses a level away, four at home
# Careers ("lines"): it name; it workplace object type; s8 boss character; it, it texts (start,
# end of shift); s8 levels; levels x {it title; s16 pay per shift; s16 work days (bit 0x40 <<
# day, day 0 = the first day; 0x20 gives a chance of a medicine/tonic perk); s16 start, end
# (HHMM); 3 x {it requirement query (GameState.getQueryValue; -1 none); s8 minimum}}.
CAREER_DAYS = 0x20 | 0x40 | 0x80 | 0x100 | 0x200 | 0x400          # days 0-4, with the perk
# A hobby's public object (district 39 / 40) is open outside the shift of career 0 / 1
# (AnimationUtil.isOutsideShift).  Career 1 has no workplace on any map (type 28), so only its shift
# is used.
CAREERS = [(203, 19, 2, 204, 205, [(206, 50, CAREER_DAYS, 900, 1700, [(-1, 0)] * 3),
                                   (207, 80, CAREER_DAYS, 900, 1700, [(7, 2), (-1, 0), (-1, 0)])]),
           (203, 28, 2, 204, 205, [(206, 50, CAREER_DAYS, 1800, 2300, [(-1, 0)] * 3)])]
# Home districts (the new-game choice; cityIndex): it name; it description; s16 goal category.
DISTRICTS = [(208, 227, 0x10), (226, 229, 0x20)]
# Goals: it text; s16 flags (0x10 / 0x20: offered in district 0 / 1; 2: not needed for the
# final bonus).  The code completes goals by index: 0/1 hobby in the art / festival district,
# 2 nap, 4 festival romance, 5, 10, 12 learn a trait, 14 promotion, 15/21 top of a career,
# 16/22 skill mastery, 18 ten hobby uses, 19/24 friends with traits 17/18, 20/25 600 gold.
GOALS = [(t, 0x30) for t in list(range(528, 543)) + list(range(600, 611))]
# Needs (statValues): it name; s32 start; s32 change per second; s16 autonomy mask (the object
# type flag that satisfies it); s32 threshold below which it asks; it, it (unused: 0, 0).
# Index: 0 hunger, 1 energy, 2 bladder, 3 hygiene, 4 social, 5 fun (fixed by Unit's steps).
NEEDS = [(129, 80 * U, -6554, HUNGER, 30 * U), (130, 80 * U, -4000, ENERGY, 30 * U),
         (131, 80 * U, -8000, BLADDER, 30 * U), (132, 80 * U, -5000, HYGIENE, 30 * U),
         (133, 60 * U, -5000, 0, 30 * U), (134, 60 * U, -6000, 0, 30 * U)]
# Moodlets ("npcs"): it name; s32 seconds; s8 chains to (-1); s8 type (8: only set by code);
# s8 n; n x {s8 need; s32 value: > value, or < -value if negative} (any one suffices);
# s8 n; n x {it face axis 0..3; s8 amount}; s8 n; n x {s8 need; s32 decay change}.
# Ids fixed by the code: 2 expires into a notice, 5 into moodlet 4, 10 into an accident;
# 0/1, 3/4/7, 8/9 exclude each other; 1, 4, 5, 9, 10, 11 show hints 11-16.
MOODLETS = [(385, 120, -1, 0, [(1, 80 * U)], [(0, 20)]),           # 0 rested
            (386, 60, -1, 0, [(1, -25 * U)], [(1, -30)]),          # 1 tired
            (387, 30, -1, 0, [(1, -5 * U)], [(1, -60)]),           # 2 exhausted
            (388, 120, -1, 0, [(0, 90 * U)], [(0, 15)]),           # 3 full
            (389, 60, -1, 0, [(0, -25 * U)], [(2, -30)]),          # 4 hungry
            (390, 30, -1, 0, [(0, -5 * U)], [(2, -60)]),           # 5 starving
            (135, 60, -1, 0, [(5, 80 * U)], [(0, 25)]),            # 6 having fun
            (136, 60, -1, 8, [], [(0, 10)]),                       # 7 stuffed (set by code)
            (137, 120, -1, 0, [(3, 80 * U)], [(0, 15)]),           # 8 fresh
            (138, 60, -1, 0, [(3, -20 * U)], [(3, -40)]),          # 9 smelly
            (139, 20, -1, 0, [(2, -10 * U)], [(3, -50)]),          # 10 bursting
            (140, 60, -1, 0, [(4, -20 * U)], [(1, -20)])]          # 11 lonely
# Traits ("commands"): it name; s8 opposite trait (-1 none).  The trait list shows 0..16;
# 17 and 18 are characters' hidden traits the goals ask for.
TRAITS = [(n, t ^ 1 if t < 16 else -1)
          for t, n in enumerate([611, 612, 613, 614] + list(range(618, 633)))]
TIMERS = 2                                              # relationship timers: friendship, romance
# Relationship states ("scenes"): it name; s8 flags (1 close, 2 blocks promotions, 8 festival
# romance, 0x10 friend, 0x20 lives with you); it marker animation (-1); it text "%0 is now ...";
# u8 n; n x {s8 next state; s8 timer; s16 threshold (negative: at or below)}.  Ids fixed by
# the code: 0 stranger (first talk: 1 or 2), 5-10 may visit, 11-14 forced by messages 49, 50,
# 60, 59, 12 shows a card.
_F = 0x11
STATES = [(633, 0, -1, 581, []),                                      # 0 stranger
          (634, 0, -1, 582, [(3, 0, 9), (2, 0, -6)]),                 # 1 acquaintance
          (635, 2, -1, 583, [(1, 0, 6)]),                             # 2 disliked
          (636, _F, 26, 584, [(4, 0, 9), (1, 0, -6), (6, 1, 9)]),     # 3 friend
          (637, _F, 26, 585, [(5, 0, 12), (3, 0, -6)]),               # 4 good friend
          (638, _F, 26, 586, [(4, 0, -9)]),                           # 5 best friend
          (159, _F, 26, 587, [(7, 1, 12), (3, 1, -3)]),               # 6 romantic interest
          (160, _F | 8, 26, 588, [(6, 1, -3)]),                       # 7 partner
          (161, 2, -1, 287, [(2, 0, 6)]),                             # 8 enemy
          (162, 0, -1, 288, [(1, 0, 6)]),                             # 9 ex
          (163, _F, -1, 169, [(3, 0, -6)]),                           # 10 old friend
          (164, _F | 0x20, 26, 170, []),                              # 11 engaged
          (165, _F | 0x20, 26, 171, []),                              # 12 married
          (166, 0, -1, 172, [(1, 0, 6)]),                             # 13 broken up
          (167, 0, -1, 173, [(1, 0, 6)])]                             # 14 divorced
# Characters: it name; s8 frame-cache slot of its sheets; 10 x s8 appearance (gender 0 male
# 1 female, then choices of simscolors tables / hair styles); it home lot (house index);
# s8 attributes (0x08 met in the art district, 0x20 in the festival district, 1 drives fast);
# s8 speed; s8 career (-1); s8 career level; s8 n; n x s8 traits.
CHARACTERS = [(230, 0, [0] * 10, 0, 0, 0, -1, 0, [-1] * 5),                          # 0 player
              (232, 1, [1, 1, 2, 2, 1, 3, 1, 2, 1, 4], 1, 0x08, 0, -1, 0, [2, 5, 17]),  # 1 neighbour
              (233, 2, [0, 2, 1, 1, 0, 5, 0, 1, 2, 2], 2, 0x20, 0, 0, 1, [3, 8, 18])]   # 2 boss
CHAR = dict(PLAYER=0, NEIGHBOUR=1, BOSS=2)
# Affinity bars (what a character likes in you): it speech "%0 ..." when the top one changes.
BARS = [239, 240, 241, 242]

# Messages (interactions and the steps the character runs; GameState.messageData is the step
# list, Unit.executeOrder the steps): it name (434 = not listed); it group (434 = none); s32
# flags; it pose while waiting (Unit.setAnimation); s8 n; n x reply rows {s8 top affinity
# (-1 any); s8 trait the partner must have (-1 any; a hit counts towards revealing it);
# s32 states (bit state+1; 0 any); s16 rules (8: promotion); s8 friendship, romance change;
# s8 affinity bar; s8 its change; s16 partner's reply message}; s8 n; n x s8 steps.
# Flags: 1 offered on characters (paired), 2 idle, 0x20 / 0x40 object on / off, 0x200 / 0x400
# not broken / dirty, 0x800 not in this career, 0x1000 this career's workplace, 0x2000 shift
# is open, 0x4000 the boss only, 0x80000 the partner is not asked.
ANY = (-1, -1, 0, 0)
MESSAGES = {   # index: (name, flags, pose, reply rows, steps)
    0: (434, 2, 0, [], [0]),                               # idle (every command ends with it)
    2: (434, 0x80000, 7, [], [2, 6]),                      # listen to a partner
    3: (434, 0, 23, [], [7]), 4: (434, 0, 24, [], [7]),    # hold on / accident (leaves a puddle)
    5: (434, 0, 33, [], [7]), 6: (434, 0, 35, [], [7]),    # happy / sad fidget
    7: (434, 0, 36, [], [7]), 14: (434, 0, 34, [], [7]),
    10: (434, 0, 33, [], [2, 7]), 11: (434, 0, 36, [], [2, 7]),   # replies: pleased, delighted
    12: (434, 0, 35, [], [2, 7]), 13: (434, 0, 27, [], [2, 7]),   # annoyed, charmed
    15: (244, 0x20, 19, [], [5]), 16: (245, 0x20, 19, [], [5]),   # watch TV from a seat
    17: (243, 0x20 | 0x200, 4, [], [1, 2, 5]),             # watch TV (fun)
    19: (246, 1, 7, [ANY + (2, 0, 0, 10, 11)], [1, 8, 5]),                       # greet
    32: (247, 1, 7, [ANY + (3, 0, 0, 20, 10)], [1, 8, 5]),                       # chat
    40: (248, 1, 7, [ANY + (2, 0, 1, 20, 10), (-1, 3, 0, 0, 3, 0, 1, 30, 11)], [1, 8, 5]),  # joke
    54: (249, 1, 7, [ANY + (2, 2, 2, 20, 13), (-1, 5, 0, 0, 3, 3, 2, 30, 13)], [1, 8, 5]),  # compliment
    63: (250, 1 | 0x4000, 7, [(-1, -1, 0, 8, 1, 0, 0, 10, 10)], [1, 8, 5]),     # ask for promotion
    70: (251, 0, 0, [], [1]),                              # go here
    73: (252, 0, 4, [], [1, 2, 14]), 74: (253, 0, 4, [], [1, 2, 13]),   # clean, repair
    77: (255, 0x400, 23, [], [1, 2, 17]), 78: (255, 0x400, 24, [], [1, 2, 17]),   # toilet
    83: (256, 0x200, 4, [], [1, 2, 38, 15]),               # snack (pays 10)
    84: (257, 0, 4, [], [1, 2, 12, 15]),                   # cook recipe argA, eat it
    87: (289, 0x20, 4, [], [1, 2, 26]), 88: (290, 0x20, 4, [], [1, 2, 26]),   # TV channels
    90: (291, 0x400, 4, [], [1, 2, 16]),                   # shower
    91: (292, 0, 15, [], [1, 34, 19, 29]), 92: (293, 0, 15, [], [1, 34, 18, 29]),   # sleep, nap
    93: (294, 0x40 | 0x200, 4, [], [1, 2, 20]), 94: (141, 0x20, 4, [], [1, 2, 21]),  # TV on / off
    97: (434, 0, 19, [], [1, 31]),                         # sit down (step 22)
    99: (146, 0, 4, [], [1, 2, 7, 26]),                    # mop the puddle
    102: (147, 0, 0, [], [1, 25]),                         # leave the lot (door)
    103: (434, 0, 7, [], [7]),                             # ring the doorbell (detour)
    85: (234, 0, 0, [], [41]), 86: (235, 0, 4, [], [5]),   # the player's own: shop, use an item
    104: (149, 0, 4, [], [1, 2, 43]), 105: (150, 0, 4, [], [1, 2, 45]),   # paint, play music
    108: (151, 0, 0, [], [1]),                             # town map: meet
    109: (152, 0x800, 7, [], [1, 2, 27]),                  # apply for the job (career, level)
    112: (153, 0x1000 | 0x2000, 0, [], [1, 25]),           # go to work
    113: (199, 0, 0, [], [1]),                             # travel through this object
}
MESSAGE_COUNT = 114


def simsdata_bin():
    it = lambda v: ix(ID_TABLE, v)
    w = W().b(len(SKILLS))
    for name, supplies, rewards in SKILLS:
        w.s(it(name))
        for item, uses in supplies:
            w.s(it(item)).b(uses)
        w.i(*[SKILL_XP] * 5).s(*[it(r) for r in rewards])
    w.b(len(CAREERS))
    for name, place, boss, t0, t1, levels in CAREERS:
        w.s(it(name), it(place)).b(boss).s(it(t0), it(t1)).b(len(levels))
        for title, pay, days, start, end, needs in levels:
            w.s(it(title), pay, days, start, end)
            for query, least in needs:
                w.s(it(query)).b(least)
    w.b(len(DISTRICTS))
    for name, text, cat in DISTRICTS:
        w.s(it(name), it(text), cat)
    w.b(len(GOALS))
    for text, flags in GOALS:
        w.s(it(text), flags)
    w.b(len(NEEDS))
    for name, start, change, mask, low in NEEDS:
        w.s(it(name)).i(start, change).s(mask).i(low).s(it(0), it(0))
    w.b(len(MOODLETS))
    for name, secs, chain, kind, needs, face in MOODLETS:
        w.s(it(name)).i(secs).b(chain, kind, len(needs))
        for need, value in needs:
            w.b(need).i(value)
        w.b(len(face))
        for axis, amount in face:
            w.s(it(axis)).b(amount)
        w.b(0)
    w.b(len(TRAITS))
    for name, opposite in TRAITS:
        w.s(it(name)).b(opposite)
    w.b(TIMERS).b(len(STATES))
    for name, flags, marker, text, rules in STATES:
        w.s(it(name)).b(flags).s(it(marker), it(text)).u(len(rules))
        for nxt, timer, value in rules:
            w.b(nxt, timer).s(value)
    w.b(len(CHARACTERS))
    for name, slot, looks, home, attrs, speed, career, level, traits in CHARACTERS:
        w.s(it(name)).b(slot, *looks).s(it(home))
        w.b(attrs, speed, career, level, len(traits), *traits)
    w.b(0)                                               # trait sets: none
    w.b(len(BARS)).s(*[it(b) for b in BARS])
    w.s(MESSAGE_COUNT)
    for m in range(MESSAGE_COUNT):
        name, flags, pose, rows, steps = MESSAGES.get(m, (434, 0, 0, [], [0]))
        w.s(it(name), it(434)).i(flags).s(it(pose)).b(len(rows))
        for kind, trait, states, rules, friend, love, bar, liking, reply in rows:
            w.b(kind, trait).i(states).s(rules).b(friend, love, bar, liking).s(reply)
        w.b(len(steps)).b(*steps)
    return w


# ---------------------------------------------------------------- map_*.bin
# Layer(levelIndex): s16 width, height (cells of 8x4 pixels); width*height x s8 tile (-1 none);
# s16 n; n x {s16 object type; s16 x, y (layer pixels)}; s16 m; m x {s16 animation; s16 x, y}
# (decorations, spawned as type 24).  A world cell (x, y) (-32..31) is the layer cell
# (32 + x - y, 33 + x + y), whose pixel is (8 * (x - y) + 256, 4 * (x + y) + 132).
def at(x, y):
    return 8 * (x - y) + 256, 4 * (x + y) + 132


def layer(fill, objects, decorations=(), roads=()):
    cells = bytearray([fill & 255]) * (64 * 64)
    for x, y in roads:                         # world cells that get the road tile
        cells[(32 + x - y) + (33 + x + y) * 64] = TILE_ROAD
    w = W().s(64, 64)
    w.extend(cells)
    w.s(len(objects))
    for kind, x, y in objects:
        w.s(kind, *at(x, y))
    w.s(len(decorations))
    for anim, x, y in decorations:
        w.s(anim, *at(x, y))
    return w


# Street (42): start 3, the home's front door 22, the sign to the town map 23, the workplace 19.
# Districts (39 art, 40 festival): start 3, sign 23, a public easel 21 / instrument 18, the
# spot 10 where the district's residents gather.
# Town map (41): roads along x = 0 and y = 0; home 25, house 1 26, street 27, the districts' gates
# 29 / 30 at their ends (Geometry opens only road cells and their neighbours).  An object's use
# slot is the cell after it in +x, so the home stands beside the road, not at its east end.
MAPS = {
    'map_streetside.bin': layer(TILE_GROUND, [(3, 0, 0), (22, -6, 0), (23, 6, 0), (19, 0, -6)],
                                [(101, 4, 4), (101, -4, 4)]),
    'map_district_art.bin': layer(TILE_GROUND, [(3, 0, 0), (23, 6, 0), (21, -3, -3), (10, 3, -3)],
                                  [(101, 4, 4)]),
    'map_district_festival.bin': layer(TILE_GROUND,
                                       [(3, 0, 0), (23, 6, 0), (18, -3, -3), (10, 3, -3)],
                                       [(101, -4, 4)]),
    'map_macromap.bin': layer(TILE_GRASS, [(25, 9, -1), (26, -10, 0), (27, 5, 0), (29, 0, 10),
                                           (30, 0, -10)],
                              roads=[(x, 0) for x in range(-10, 11)]
                              + [(0, y) for y in range(-10, 11)]),
}


# ---------------------------------------------------------------- texts and fonts
# Formats of hdr, text, .rff, map_*.bin, sounds and moregames: the engine classes
# (Renderer, Layer, Sound, stand-in Panel).  UTF = u16 length + modified UTF-8.
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


LANGUAGES = ['Language A', 'Language B']     # text 0 of each page: its name in the language list
TEXT_COUNT = 720                             # ids 0..719; the largest id the code uses is 718
BANK = ['-', 'OK', 'Back', 'Language']       # language-neutral texts 0..3 (hdr)
TEMPLATES = {225: 2, 456: 2, 329: 3, 492: 3, 224: 3}   # texts formatted with %0..%n-1 (else 1)
TEMPLATE_IDS = {355, 357, 359, 365, 370, 455, 577, 598, 670, 682, 685} | set(BARS) \
    | {state[3] for state in STATES}
HELP_PAGES = {654, 703, 705, 709, 707, 711, 646, 644, 662}   # help texts: long enough to scroll


def text_of(page, n):
    """Placeholder text n of a page: 'T<n>' (page 0) / 'U<n>' (page 1), plus %0.. if formatted."""
    if n == 0:
        return LANGUAGES[page]
    args = TEMPLATES.get(n, 1 if n in TEMPLATE_IDS else 0)
    if n in HELP_PAGES:
        return 'TU'[page] + str(n) + ' line' * 80
    return 'TU'[page] + str(n) + ''.join(' %%%d' % k for k in range(args))


def hdr_bin():
    w = W().u(len(LANGUAGES))
    w.extend(struct.pack('>H', len(BANK)))
    for s in BANK:
        w.extend(utf(s))
    return w


def text_bin():
    w = W().u(len(LANGUAGES))
    w.extend(struct.pack('>H', TEXT_COUNT))
    for page in range(len(LANGUAGES)):
        for n in range(TEXT_COUNT):
            w.extend(utf(text_of(page, n)))
    return w


# Fonts: fnt<n>.rff = {u8 height; u8 baseline; u16 glyphs; glyphs x {u16 char; u16 x, y; u8 w}}
# over fnt<n>.png.  The PNG is one flat colour, so each glyph prints as a solid block of its
# width: text shows where it is and how long it is (there is no glyph art).
FONTS = [(10, 8), (10, 8), (12, 10), (8, 6)]   # (height, baseline): 0 body, 1 more games,
GLYPH_W = 6                                    # 2 title, 3 small print


def font_rff(height, baseline):
    chars = range(32, 127)
    w = W().u(height, baseline)
    w.extend(struct.pack('>H', len(chars)))
    for ch in chars:
        w.extend(struct.pack('>HHHB', ch, 0, 0, 3 if ch == 32 else GLYPH_W))
    return w


# ---------------------------------------------------------------- sounds, more games
def midi(note):
    """Format-0 MIDI: one track, one quarter note (note on, note off), end of track."""
    track = bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


MOREGAMES = b'Placeholder entry\n'   # the stand-in panel's list, one entry per line


# ---------------------------------------------------------------- head.bfc and packs
def write_all(files):
    """files: [(name, bytes)].  /head.bfc = {u16 count; count x {u16 crc16(name); u8 type 0;
    u24 offset; u8 pack; u24 size}}.  Record n is the whole of pack /<n>.bfc (offset 0), so
    every record is reached without skipping inside a pack."""
    os.makedirs(OUT, exist_ok=True)
    for f in os.listdir(OUT):
        if f.endswith('.bfc'):
            os.remove(os.path.join(OUT, f))
    hashes = [crc16(n) for n, _ in files]
    assert len(set(hashes)) == len(hashes) and len(files) < 128
    head = bytearray(struct.pack('>H', len(files)))
    for n, (name, data) in enumerate(files):
        head += struct.pack('>HB', hashes[n], 0) + (0).to_bytes(3, 'big') + bytes([n]) \
            + len(data).to_bytes(3, 'big')
        with open(os.path.join(OUT, '%d.bfc' % n), 'wb') as f:
            f.write(data)
    with open(os.path.join(OUT, 'head.bfc'), 'wb') as f:
        f.write(head)


# ---------------------------------------------------------------- everything
TILESET_COLOURS = {30: (0x4A, 0x6A, 0x3A), 31: (0x6A, 0x7A, 0x6A), 32: (0x8A, 0x6A, 0x4A)}
FONT_COLOUR = (0xE0, 0xA0, 0x00)


def files():
    out = []
    for n, name in enumerate(IMAGES):                  # blank art, as large as image.bin cuts
        if n in TILESET_COLOURS:                       # tilesets: one flat colour, 8 x 16 tiles
            out.append((name + '.png', png(TILESET, TILESET, TILESET_COLOURS[n], 255)))
        else:
            out.append((name + '.png', png(SHEET_W, SHEET_H)))
    for n, (height, baseline) in enumerate(FONTS):
        out.append(('fnt%d.png' % n, png(8, height, FONT_COLOUR, 255)))
        out.append(('fnt%d.rff' % n, font_rff(height, baseline)))
    out += [('hdr', hdr_bin()), ('strings', text_bin()), ('color.bin', color_bin()),
            ('image.bin', image_bin()), ('animdata.bin', animdata_bin())]
    out += sorted(MAPS.items())
    out += [('simscolors.bin', simscolors_bin()), ('simsdata.bin', simsdata_bin()),
            ('simshouses.bin', simshouses_bin()), ('simsui.bin', simsui_bin()),
            ('simsworld.bin', simsworld_bin()), ('moregames', MOREGAMES),
            ('ui_toggle', midi(72)), ('goalcomplete', midi(79))]
    return [(n, bytes(d)) for n, d in out]


if __name__ == '__main__':
    write_all(files())
    print('wrote head.bfc and %d packs to %s' % (len(files()), OUT))
