#!/usr/bin/env python3
"""Writes placeholder runtime resources to src/main/resources (stdlib only).

string.bin  short N, N modified-UTF-8 strings (GameScreen.loadStrings); ids 0..171 are texts,
            172 to 174 are the image file names (p.png; f.png for sheets 22 and 39; b.png,
            the menu backdrop, sheet 36 slot 1).
sprite.bin  41 SpriteSheet.load records back to back, no count (big-endian shorts).
data.bin    tables read by GameScreen.loadTables (layout in its comment).
p.png, zz   blank 8x8 transparent PNGs; f.png, for the font and digit sheets, flat white;
            b.png opaque black 130x130.  m0  one-note MIDI (themeTable[+4] = 0x6D30 -> "/m0").
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
H = lambda *v: struct.pack('>%dh' % len(v), *v)

# Texts 0..171 ('^' = new line; upper case only: the font has no lower case).
T = {0: 'MORE GAMES', 1: 'CHALLENGE COMPLETE', 6: 'ALL OPPONENTS BEATEN', 15: 'EXTRAS UNLOCKED', 2: 'SHOW TIPS?', 3: 'CHALLENGE', 4: 'CANCEL', 5: 'OK', 7: 'YES', 8: 'NO',
     9: 'ON', 10: 'OFF', 11: 'START', 12: 'SELECT', 13: 'BACK', 14: 'NEXT', 16: 'PRESS A KEY',
     17: 'STATS', 18: 'CLEARED', 19: 'TIME', 20: 'SCORE', 21: 'BLOCKS', 22: 'SCORE', 23: 'BONUS',
     24: 'TOTAL', 25: 'FAILED', 26: 'NEW AVATAR!', 27: 'YOU WIN!', 28: 'YOU LOSE', 29: 'SOLVED!',
     30: 'PAUSE', 41: 'DIFFICULTY', 56: 'VOLUME', 91: 'PUZZLE', 92: 'COLOR BONUS ',
     93: 'ALL CLEAR ', 94: 'LOADING', 95: 'NEXT STAGE', 96: 'NEXT OPPONENT', 97: 'ENTER NAME',
     98: 'MATCH', 99: 'CHOOSE AVATAR', 101: 'PLAYER', 102: 'CPU',
     103: 'DROP 2X2 BLOCKS.^MAKE SQUARES OF^ONE COLOUR. THE^TIME LINE CLEARS^THEM. LEFT AND^RIGHT MOVE A^BLOCK, FIRE TURNS^IT, DOWN DROPS^IT. THE RIGHT^SOFT KEY PAUSES.',
     104: 'CLEAR MORE SQUARES^IN ONE SWEEP FOR^A BIGGER BONUS.',
     106: 'BLOCK PUZZLE^VERSION ~', 107: 'TYPE A KEYS', 108: 'TYPE B KEYS', 109: 'RANK',
     110: 'AREA', 111: 'NAME', 112: 'QUIT GAME?', 113: 'RESTART?', 114: 'QUIT TO MENU?',
     115: 'ERASE ALL DATA?', 135: 'RATING', 136: 'CHALLENGE', 137: 'RANKING', 138: 'NEW STAGES',
     139: 'ALL PUZZLES SOLVED', 141: 'BLOCKS ', 142: 'TIME', 143: 'TARGET', 144: 'GET READY',
     145: 'GOOD LUCK', 153: ' PTS', 163: 'MORE GAMES', 164: 'MAIN MENU', 168: 'MORE GAMES',
     169: 'OPEN SITE', 170: 'OPEN LINK AND EXIT?', 171: 'DOWNLOAD'}
for i, s in enumerate(['PLAY', 'MODES', 'EXTRAS', 'OPTIONS', 'HELP', 'RECORDS', 'ABOUT', 'EXIT',
                       'RULES', 'TIPS', '', 'EASY', 'NORMAL', 'HARD', 'CHALLENGE', 'RANKING',
                       'VS CPU', 'STAGES', 'TIME ATTACK', 'PUZZLE', 'ENDLESS', 'RESUME', 'RESTART',
                       'MAIN MENU', 'CONTROLS', 'VOLUME', 'EXIT', '1 MIN', '2 MIN', '3 MIN', '5 MIN']):
    if s: T[31 + i] = s
T.update({62 + i: 'PUZZLE %d' % (i + 1) for i in range(9)})
T.update({71 + i: 'STAGE %d' % (i + 1) for i in range(9)})
T.update({80 + i: s for i, s in enumerate(['CONTROLS', 'VOLUME', 'NAME', 'RESET DATA', 'BACKGROUND',
                                           'TIPS', 'TYPE', 'OFF', 'LOW', 'MEDIUM', 'HIGH'])})
T.update({165 + i: 'GAME %d' % (i + 1) for i in range(3)})
texts = [T.get(i, '') for i in range(172)] + ['p.png', 'f.png', 'b.png']
assert not any(c.islower() for c in ''.join(texts[:172])) and '~' in texts[106]


def utf(s):
    b = s.encode('utf-8')  # ASCII only, so equal to Java's modified UTF-8
    return struct.pack('>H', len(b)) + b


def sheet(t, w=7, h=7, imgs=1, twice=(), img=172, back=-1):
    """t timings, t sequences (timing i shows sequence i); part 0 {0,0,w,h,slot 0}. Sequence
    back, if any, shows part 1: the 130x130 backdrop b.png in slot 1, centred."""
    ids = [img] * imgs
    seqs = [0] * 4 * t
    if back >= 0:
        ids[1] = 174
        seqs[4 * back:4 * back + 4] = [1, 0, -65, -65]
    d = (H(imgs, *ids) + H(2, 0, 0, w, h, 0, 0, 0, 130, 130, 1) + H(t, *range(0, 4 * t + 1, 4)) +
         H(*seqs))
    tm = [[1, i, 1, i] if i in twice else [1, i] for i in range(t)]
    off = [0]
    for e in tm: off.append(off[-1] + len(e))
    return d + H(t, *off) + H(*sum(tm, []))


sheets = [sheet(9)] * 11 + [sheet(2)] * 11 + [sheet(40, 4, img=173), sheet(1), sheet(4)] + [sheet(1)] * 9 + [
    sheet(45), sheet(306, imgs=2), sheet(58, imgs=6, twice=(1, 3), back=16), sheet(21), sheet(3),
    sheet(136, 5, imgs=2, img=173), sheet(83)]
assert len(sheets) == 41


def png(w, h, px=b'\0' * 4):
    c = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + c(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            c(b'IDAT', zlib.compress((b'\0' + px * w) * h)) + c(b'IEND', b''))


SA = lambda a: H(len(a), *a)                       # short n, n shorts
BA = lambda a: H(len(a)) + bytes(a)                # short n, n bytes
TAB = lambda rows, f: H(len(rows)) + b''.join(f(r) for r in rows)
ends = (2, 5, 7, 10, 12, 15, 17, 19)               # 8 map groups per difficulty
cell = [v for d in range(3) for r in range(20)
        for v in (5, 10, int(r in ends), 20, 0, 2, 0, 0, 0, 0, 0, 100, 100, 25, 50, 75, 30, 60, 90)]
themeRow = [0, 0, 1, 1, 0x6D30, 120, 120, 120] + [4, 8, 12, 16] * 3
vs = [0] * 12 + [5, 10, 10] * 6 + [v for s in range(5) for v in (s, 4, 10, 5, 4 + s, 100, 100)]
data = (H(8, 1) + SA([5, 10, 0, 20, 0]) + SA([10, 50, 1000, 5000, 1] * 3) + SA(cell) +
        SA(themeRow * 11) + SA(vs) * 4 + SA([60, 120, 180, 300, 5, 10]) + SA([1] * 11) + SA([-1] * 66) +
        TAB([[0, 0, 64]] * 11, SA) + BA([90] * 9 + [2] * 18 + [4, 0] * 9) +
        TAB([[0xAA] * 80] * 20, BA) + TAB([[0, 0, 1, 0, 0, 1, 1, 1]] * 9 + [[]] * 9, BA) +
        TAB([[]] * 61 + [[0, 0xAA, 0xAA, 0, 0xF0] * 10], BA))
trk = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 64, 0, 0xFF, 0x2F, 0])
files = {'string.bin': H(len(texts)) + b''.join(map(utf, texts)),
         'sprite.bin': b''.join(sheets), 'data.bin': data,
         'p.png': png(8, 8), 'f.png': png(8, 8, b'\xff' * 4), 'b.png': png(130, 130, b'\0\0\0\xff'), 'zz': png(8, 8),
         'm0': b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk}
os.makedirs(OUT, exist_ok=True)
for n, b in files.items():
    with open(os.path.join(OUT, n), 'wb') as f: f.write(b)
    print('%-11s %6d' % (n, len(b)))
