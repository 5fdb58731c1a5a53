#!/usr/bin/env python3
"""Writes every resource file the game loads into src/main/resources.

Run from anywhere:  python3 src/build/make_resources.py
Standard library only; the output is the same on every run. Art is placeholder
(plain opaque rectangles of the size the code draws); the font has simple 3x5
block glyphs; texts, levels and sounds are real data the code reads.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- PNG: 8-bit RGB (solid colour) or RGBA (font), one zlib IDAT ----
def png(w, h, rgb=None, pixels=None):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    if pixels is None:
        raw, ctype = (b'\0' + bytes(rgb) * w) * h, 2
    else:
        raw, ctype = b''.join(b'\0' + pixels[y * w * 4:(y + 1) * w * 4] for y in range(h)), 6
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# Terrain class of a map tile id 17..100 (GameCanvas terrainClass) and a colour per class.
def tile_class(t):
    for lo, hi, c in ((17, 19, 5), (20, 22, 4), (23, 34, 0), (35, 38, 7), (39, 49, 1),
                      (50, 76, 3), (77, 87, 2), (88, 95, 9), (96, 100, 10)):
        if lo <= t <= hi:
            return c
    return 6
CLASS_RGB = {0: (96, 160, 64), 1: (200, 180, 120), 2: (40, 100, 40), 3: (110, 120, 60), 4: (150, 110, 70),
             5: (50, 90, 200), 7: (130, 130, 130), 9: (150, 60, 50), 10: (90, 90, 110)}


def pak_image(i):
    """(width, height, colour) of pak image i, as the code draws it."""
    if i < 2: return 8, 5, (40, 40, 40)                  # scroll arrows
    if i in (2, 9): return 50, 9, (90, 70, 40)           # frame top/bottom edge
    if i == 4: return 8, 50, (90, 70, 40)                # frame left/right edge
    if i == 3: return 22, 22, (225, 215, 180)            # frame fill
    if i < 9: return 10, 9, (70, 50, 30)                 # frame corners
    if i == 15: return 48, 24, (200, 200, 200)           # loading gauge
    if i < 17: return 16, 16, (60, 60, 60)               # soft-key icons
    if 70 <= i <= 74: return 32, 32, CLASS_RGB[5]        # animated water base layer
    if i <= 100: return 32, 32, CLASS_RGB[tile_class(i)] # map tiles
    if i <= 112:                                         # minimap cells
        mini = {101: 4, 102: 2, 103: 0, 104: 7, 109: 1, 110: 10, 111: 3, 112: 5}
        return 10, 10, CLASS_RGB[mini[i]] if i in mini else (250, 250, 0)
    if i in (113, 114): return 8, 8, (255, 255, 0) if i == 113 else (0, 255, 255)
    if i in (122, 123, 124, 125, 126, 131, 132, 134): return 12, 12, (255, 60, 60)  # centred marks
    if i == 127: return 40, 40, (50, 50, 50)             # fog, drawn at -4,-4
    if i < 135: return 32, 32, (240, 150, 40)            # wreck and effects
    s = next(k for k, (a, n) in enumerate(((135, 8), (143, 8), (151, 8), (159, 8), (167, 8), (175, 8), (183, 8),
                                            (191, 8), (199, 29), (228, 8), (236, 8), (244, 8))) if i < a + n)
    return 24, 24, (20 * s, 255 - 20 * s, 60 + 15 * s)   # unit sprite sets, centred on the tile


# ---- Font: 30 glyph columns, cell 8x12; glyph i = chars.txt char i ----
CHARS = '0123456789-' + ''.join(c for c in map(chr, range(33, 127)) if c not in '0123456789-')
# 3x5 shapes, one octal digit per row (4 = left pixel); in the order of CHARS up to '~',
# lower case letters reuse the upper case shapes.
SHAPES = ('75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 00700 22202 55000 57575 36236 51245 '
          '25253 22000 12221 42224 05250 02720 00024 00002 11244 02020 02024 12421 07070 42124 71302 75747 '
          '25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 '
          '25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 64446 44211 31113 25000 00007 42000 '
          '32623 22222 62326 03600').split()
FONT = {}
for c, s in zip([c for c in CHARS if not c.islower()], SHAPES):
    FONT[c] = FONT[c.lower()] = s


def font_png():
    w, h = 240, 12 * ((len(CHARS) + 29) // 30)
    px = bytearray(w * h * 4)                             # transparent background
    for i, c in enumerate(CHARS):
        for r, d in enumerate(FONT[c]):
            for b in range(3):
                if int(d) >> (2 - b) & 1:
                    for y in range(2):
                        for x in range(2):
                            o = ((i // 30 * 12 + 1 + 2 * r + y) * w + i % 30 * 8 + 1 + 2 * b + x) * 4
                            px[o:o + 4] = b'\0\0\0\xff'
    return png(w, h, pixels=bytes(px))


# ---- Texts by id. "\n" is a line break. ----
T = [''] * 9 + [
    # 9-16 in-game menu, 17-21 info, 22-25 quit
    'Resume', 'End turn', 'Overview', 'Save', 'Load', 'Specials', 'Info', 'Quit',
    'Unit info', 'Own army', 'Enemy army', 'Objectives', 'Back',
    'Main menu', 'Surrender', 'Exit game', 'Back',
    # 26-33 main menu, 34-38 unit actions, 39-42 specials
    'Resume', 'New game', 'Continue', 'Help', 'Options', 'Controls', 'About', 'Exit',
    'Move', 'Repair', 'Build bridge', 'Lay mine', 'Clear mines',
    'Recon flight', 'Fighter cover', 'Air strike', 'Back',
    # 43-47 game type, 48-51 difficulty, 52-56 options
    'Campaign', 'Online', 'Two players', 'Replay stage', 'Back',
    'Easy', 'Normal', 'Hard', 'Back',
    'Sound: on', 'Sound: off', 'Vibration: on', 'Vibration: off', 'Back',
    # 57-70 soft-key names, 71 unused
    '', 'Skip', 'Target', 'Skip', 'Next', 'Menu', 'OK', 'Cancel', 'End', 'OK', 'Back', 'Back', '', 'Delete', '',
    # 72-79 unit stat labels, 80 hit points
    'Action points', 'Sight', 'Firepower', 'Range', 'Front armor', 'Side armor', 'Rear armor', 'Mobility', 'HP',
    # 81-88 online menu, 89-92 poll interval, 93 player lookup label
    'Open games', 'Ranking', 'Find player', 'Register', 'Log in', 'Online help', 'Poll interval', 'Back',
    'Poll: 15 s', 'Poll: 25 s', 'Poll: 40 s', 'Back', 'Player name:',
    # 94-96 upgrade popup, 97-101 game list popup, 102-104 challenger popup
    'Description', 'Buy', 'Back',
    'Refresh', 'Join', 'Create game', "Host's army", 'Back',
    'Accept', 'View army', 'Back',
    # 105-114 upgrade names, 115-124 their descriptions
    'Long barrels', 'Fast crews', 'Tank aces', 'Heavy armor', 'Rangers',
    'Elite infantry', 'Assault drill', 'Air support', 'Bomber wing', 'Veterans',
    'Artillery range +1. Infantry has fewer action points, tank armor is weaker.',
    'Tanks get more action points. Infantry has less health.',
    'Tanks act and hit harder. Artillery hits a bit weaker.',
    'Tanks get thicker armor. Infantry is weaker.',
    'Infantry sees farther and hits harder. Tanks get weaker. Unlocks recon flights.',
    'Infantry gets many more action points and firepower.',
    'Infantry and artillery improve. All units lose some health.',
    'More action points for all. Unlocks fighter cover.',
    'Air strikes make 9 hits instead of 6.',
    'All units get more health and firepower.',
    # 125-132 labels
    'Name', 'Password', 'Name:', 'Password:', 'Your army', 'Open games', ' of ', 'Your rank: ',
    # 133-170 messages
    'The server refused the request.', 'Connection failed or cancelled.', 'Please update the game.',
    'Your time ran out. You lose.', 'Wrong name or password.', 'That name cannot be used.',
    'The name needs at least 3 characters.', 'Waiting for an opponent...', 'Challenger:',
    'Points:', 'Left:', 'The challenger left.', 'Not found.', '',
    'Waiting for the host...', 'The host declined or closed the game.', "Opponent's turn",
    'You won!', 'You lost.', "The opponent's time ran out. You win!", 'The game was ended. You lose.',
    'Your turn.', "Opponent's turn. Please wait.", 'You cannot buy this upgrade.',
    'No upgrades bought yet.', 'You earned points. Spend them on upgrades for your army.',
    'Buy this upgrade?', 'Enter name and password.', 'Saving...', 'Please wait...', 'Cancelling...',
    'Surrender this battle?', 'Load the saved game?', 'Try again?',
    'Player 1, your turn.', 'Player 2, your turn.', 'Player 2 wins!', 'Player 1 wins!',
    # 171-177 special-operation messages, 178 unused
    'Enemy recon plane shot down!', 'Enemy fighters shot down!', 'Enemy bombers shot down!',
    'Enemy aircraft sighted!',
    'Our recon plane was shot down!', 'Our fighters were shot down!', 'Our bombers were shot down!', '',
    # 179 online help, 180 help, 181 about (the version is written over 0.0.0), 182 controls
    'Log in or register, then open or join a game. Each turn lasts up to 5 minutes. The phone asks the '
    'server for moves at the poll interval.',
    'Move your units and attack the enemy. Each unit has action points: moving or firing uses them. '
    'Shots from the side or rear do more damage. Win by meeting the stage objective.',
    'Tactics\nVersion 0.0.0\nA turn-based tactics game.',
    'Arrows: move cursor\n5: select, move, fire\nLeft key: menu\nRight key: next unit or end turn\n'
    '*: overview\n0: unit info\n#: show range',
    # 183 exit confirm, 184 new-game confirm
    'Exit the game?', 'Start a new campaign?',
    # 185-206 unit types 0-21
    'Infantry. Cheap and can cross water.', 'Armored car. Fast, thin armor.', 'Light tank. Quick scout.',
    'Assault gun. Strong front armor.', 'Tank hunter. Long gun, light body.', 'Medium tank. Good all round.',
    'Heavy tank. Slow and very strong.', 'Half-track. Carries a light gun.', 'Cruiser tank. Hard hitting.',
    'Scout tank. Sees far, fights little.', 'Battle tank. Heavy gun.', 'Assault tank. Thick armor.',
    'Super tank. The strongest tank.', 'Tank destroyer. Kills tanks from afar.',
    'Heavy destroyer. Big gun, thick front.', 'Howitzer. Fires far.', 'Field gun. Long range fire.',
    'Mortar carrier. Shorter range.', 'Rocket launcher. Long range.',
    'Supply truck. Builds bridges, unarmed.', 'Repair vehicle. Repairs units.', 'Medic truck. Heals units.',
    # 207 prologue, 208 its title, 209 ending
    'War has come to the border. Lead our small force, win each battle and drive the enemy back.',
    'Prologue',
    'The enemy has surrendered. The border is safe again. Well done, commander!',
    # 210-217 campaign briefings, 218-222 two-player map briefings, 223 defeat
    'Stage 1: take the border post. Destroy all enemy units.',
    'Stage 2: cross the river and destroy the enemy heavy tank.',
    'Stage 3: destroy the enemy. Keep the supply truck alive.',
    'Stage 4: break through. Get one tank to the far edge of the map.',
    'Stage 5: destroy the attackers. No enemy may reach our back line.',
    'Stage 6: destroy two of the three enemy guns.',
    'Stage 7: bring the medic truck to the top right corner.',
    'Stage 8: destroy the last enemy army.',
    'Open field: destroy all enemy units.', 'Twin bridges: destroy all enemy units.',
    'Forest ring: destroy all enemy units.', 'Mountain pass: destroy all enemy units.',
    'Crossroads: destroy all enemy units.',
    'We have lost this battle.',
    # 224-274 story rows (offset 0-50), six per stage, three more for stage 8
    'HQ: The enemy holds the border post. Take it back.', 'Yes sir. Moving out.',
    'HQ: Watch the road, they have an armored car.', 'Understood.',
    'HQ: The post is ours. Good work.', 'On to the river.',
    'HQ: Their heavy tank guards the river. Destroy it.', 'We will use the bridges.',
    'HQ: Careful on the bridges, they are narrow.', 'We are crossing now.',
    'HQ: The heavy tank is burning!', 'The river is ours.',
    'HQ: Our supply truck must get through. Protect it.', 'We will keep it safe.',
    'HQ: Enemy tanks are coming at the truck.', 'Close ranks around it!',
    'HQ: The supplies have arrived.', 'Now we can push on.',
    'HQ: Break through their line. One tank must reach the far side.', 'Tanks, forward!',
    'HQ: Do not stop to fight every unit.', 'Full speed ahead.',
    'HQ: We are through their line!', 'The way is open.',
    'HQ: They are attacking our line. Hold it.', 'We will not fall back.',
    'HQ: Watch the sky, they have fighters.', 'Take cover!',
    'HQ: The attack is beaten.', 'The line held.',
    'HQ: Three enemy guns shell our roads. Destroy two of them.', 'We will hunt them down.',
    'HQ: The guns are behind their tanks.', 'Go round the flank.',
    'HQ: The guns are silent.', 'The roads are safe.',
    'HQ: The medic truck must reach the top right corner.', 'We will escort it.',
    'HQ: Keep the truck away from their guns.', 'Stay close to it.',
    'HQ: The truck has arrived.', 'The wounded are safe.',
    'HQ: This is their last army. Destroy it.', 'Everyone, attack!',
    'HQ: Their fighters are in the air.', 'Spread out!',
    'HQ: The enemy army is destroyed!', 'We have won the war.',
    'HQ: You have served well.', 'Thank you, sir.', 'HQ: Now go home.',
    # 275-287 stage names (283-287 are also the two-player maps), 288 back
    'Border post', 'River crossing', 'Supply run', 'Breakthrough', 'Hold the line', 'Hunting party',
    'Escort', 'Final assault', 'Open field', 'Twin bridges', 'Forest ring', 'Mountain pass', 'Crossroads',
    'Back']
assert len(T) == 289


def encode(s):
    """A text as glyph indices: 0xFF for a space, 0xFE for a line break."""
    return bytes(0xFF if c == ' ' else 0xFE if c == '\n' else CHARS.index(c) for c in s)


# ---- text.res: short charTotal, short count, count x (short offset, short length), the bytes ----
def text_res():
    data = [encode(s) for s in T]
    head, off = struct.pack('>hh', len(CHARS), len(data)), 0
    for d in data:
        head += struct.pack('>hh', off, len(d))
        off += len(d)
    return head + b''.join(data)


# ---- Levels (GameCanvas loadLevel): all signed bytes ----
# cols rows; rows*cols terrain (row by row, tile = code + 17); pieceCount n0 n1 (pieceCount-n0-n1);
# n0 x unit; n1 x (unit + 10 AI bytes); neutral units; d + d x (col,row) side-1 mines;
# 3 side-0 and 3 side-1 special flags; campaign only, if side-1 flag 1 or 2: AI special target col,row;
# win type (0 all enemies dead | 1 N k ids | 2 N k ids c1 r1 c2 r2 | 3 c1 r1 c2 r2);
# loss type (0 | 1 N k ids | 2 N k ids c1 r1 c2 r2); m + m x (trigger, speaker, text offset).
# Unit = type col row direction id. Map letters: . plain, = road, f forest, ~ water, b bridge, ^ mountain.
TERRAIN = {'.': 6, '=': 22, 'f': 60, '~': 0, 'b': 3, '^': 18}
AI = {2: bytes([2, 2] + [0] * 8), 1: bytes([1, 1] + [0] * 8)}   # 2 hunt the nearest, 1 wait for contact


def level(rows, own, foe, sp0, sp1, win, lose, story, target=None):
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows) and cols >= 8 and len(rows) >= 10
    b = bytes([cols, len(rows)]) + bytes(TERRAIN[c] for r in rows for c in r)
    b += bytes([len(own) + len(foe), len(own), len(foe), 0])
    for t, c, r, d, i, *ai in own + foe:
        assert rows[r][c] in '.=fb', (c, r)
        b += bytes([t, c, r, d, i]) + (AI[ai[0]] if ai else b'')
    b += bytes([0]) + bytes(sp0 + sp1) + (bytes(target) if target else b'')
    return b + bytes(win + lose) + bytes([len(story)]) + bytes(x & 255 for row in story for x in row)


def story(o, extra=()):
    """Intro and reply, a row at round 2 and reply, victory and reply (texts 224+o ...)."""
    return [(-1, 0, o), (0, 1, o + 1), (2, 0, o + 2), (0, 1, o + 3), (-2, 0, o + 4), (0, 1, o + 5)] + list(extra)


N, S = 2, 6   # facing north (player, bottom) and south (enemy, top)
CAMPAIGN = [
    level(['ff........', 'f...==....', '....=.....', '..f.=..ff.', '....=.....', '.^^.=.....',
           '.^..=..f..', '....=.....', '.ff.=.....', '....=..^..', '....==...~', '.......ff.'],
          [(0, 3, 10, N, 0), (0, 6, 10, N, 1), (2, 5, 9, N, 2), (19, 8, 10, N, 3)],
          [(0, 3, 1, S, 10, 2), (0, 6, 2, S, 11, 2), (1, 5, 1, S, 12, 2)],
          [1, 0, 0], [0, 0, 0], [0], [0], story(0)),
    level(['..........', '.ff....ff.', '....==....', '..........', 'ff......ff', '~~b~~~~b~~',
           '..........', '.f......f.', '....==....', '..........', '.f..=...f.', '....=.....'],
          [(0, 2, 10, N, 0), (0, 7, 10, N, 1), (2, 4, 9, N, 2), (5, 5, 9, N, 3)],
          [(0, 2, 2, S, 10, 2), (0, 7, 2, S, 11, 2), (13, 4, 3, S, 12, 2), (6, 5, 1, S, 13, 1)],
          [0, 0, 0], [0, 0, 0], [1, 1, 1, 13], [0], story(6)),
    level(['....ff......', '.=========..', '.=..ff...=..', '.=.......=..', '.=..^^...=..', '.=..^^...=..',
           '.=......ff=.', '.=..ff....=.', '.=........=.', '.====..====.', 'f....==....f', 'ff..........'],
          [(0, 3, 10, N, 0), (2, 5, 10, N, 1), (5, 7, 10, N, 2), (9, 8, 11, N, 3), (19, 6, 11, N, 4)],
          [(0, 2, 2, S, 10, 2), (0, 9, 2, S, 11, 2), (2, 5, 1, S, 12, 2), (3, 7, 3, S, 13, 2)],
          [0, 0, 0], [0, 0, 0], [0], [1, 1, 1, 4], story(12)),
    level(['..........', '..........', '.ff...ff..', '....=.....', '^^..=...^^', '^...=....^', '..f.=..f..',
           '....=.....', '^...=....^', '^^..=...^^', '..........', '.ff....ff.', '....==....', '..........'],
          [(0, 4, 12, N, 0), (5, 3, 12, N, 1), (6, 6, 12, N, 2), (2, 5, 13, N, 3)],
          [(0, 3, 4, S, 10, 1), (13, 6, 3, S, 11, 1), (5, 2, 6, S, 12, 2), (16, 5, 2, S, 13, 1)],
          [0, 0, 0], [0, 0, 0], [2, 1, 3, 1, 2, 3, 0, 0, 9, 1], [0], story(18)),
    level(['............', '.ff......ff.', '....====....', '............', 'f..^^..^^..f', '............',
           '..ff....ff..', '............', '.....==.....', '............', '.ff......ff.', '............'],
          [(0, 2, 9, N, 0), (0, 9, 9, N, 1), (15, 6, 10, N, 2), (5, 4, 8, N, 3), (13, 8, 8, N, 4)],
          [(0, 1, 1, S, 10, 2), (0, 10, 1, S, 11, 2), (2, 4, 2, S, 12, 2), (5, 7, 2, S, 13, 2),
           (1, 6, 3, S, 14, 2)],
          [1, 0, 0], [0, 1, 0], [0], [2, 1, 5, 10, 11, 12, 13, 14, 0, 11, 11, 11], story(24), target=(6, 9)),
    level(['............', '..f......f..', '............', '..ff....ff..', '.....==.....', '^^...==...^^',
           '.....==.....', '..f..==..f..', '.....==.....', '^^...==...^^', '.....==.....', '.ff......ff.',
           '............', '............'],
          [(0, 3, 12, N, 0), (0, 8, 12, N, 1), (2, 5, 12, N, 2), (8, 6, 12, N, 3), (10, 5, 13, N, 4),
           (20, 7, 13, N, 5)],
          [(15, 2, 1, S, 10, 1), (18, 6, 0, S, 11, 1), (16, 9, 1, S, 12, 1), (5, 4, 3, S, 13, 2),
           (13, 8, 3, S, 14, 2), (0, 6, 4, S, 15, 2)],
          [1, 1, 0], [0, 0, 0], [1, 2, 3, 10, 11, 12], [0], story(30)),
    level(['..........ff', '...f........', '............', '..^^..f..^..', '............', '.f...^^...f.',
           '......^.....', '..f.......f.', '.==========.', '.=..f...^...', '=...........', '.....f......'],
          [(5, 2, 10, N, 0), (6, 0, 10, N, 1), (0, 3, 11, N, 2), (21, 1, 11, N, 3)],
          [(0, 8, 2, S, 10, 2), (11, 10, 3, S, 11, 2), (14, 6, 4, S, 12, 1), (17, 10, 0, S, 13, 1),
           (0, 4, 4, S, 14, 2)],
          [1, 1, 1], [0, 0, 0], [2, 1, 1, 3, 9, 0, 11, 1], [1, 1, 1, 3], story(36)),
    level(['..............', '.ff........ff.', '.....====.....', '..............', '^^..ff..ff..^^', '..............',
           '......==......', '......==......', '..............', '^^..ff..ff..^^', '..............',
           '.....====.....', '.ff........ff.', '..............'],
          [(0, 2, 12, N, 0), (0, 11, 12, N, 1), (6, 5, 12, N, 2), (12, 8, 12, N, 3), (18, 6, 13, N, 4),
           (20, 7, 13, N, 5), (9, 4, 11, N, 6)],
          [(0, 2, 1, S, 10, 2), (0, 11, 1, S, 11, 2), (6, 6, 2, S, 12, 2), (11, 7, 2, S, 13, 2),
           (17, 5, 0, S, 14, 1), (15, 8, 0, S, 15, 1), (13, 4, 3, S, 16, 2), (3, 9, 3, S, 17, 2)],
          [1, 1, 1], [0, 1, 0], [0], [0], story(42, [(0, 0, 48), (0, 1, 49), (0, 0, 50)]), target=(7, 11)),
]


def duel(rows, units, sp):
    """Two-player map: side 1 mirrors side 0 top to bottom; win when the other side is gone; no story."""
    h = len(rows)
    foe = [(t, c, h - 1 - r, S, 10 + i, 2) for i, (t, c, r) in enumerate(units)]
    return level(rows, [(t, c, r, N, i) for i, (t, c, r) in enumerate(units)], foe, sp, sp, [0], [0], [])


DUELS = [
    duel(['..........', '..f....f..', '....==....', '..........', '.ff....ff.', '..........',
          '..........', '.ff....ff.', '..........', '....==....', '..f....f..', '..........'],
         [(0, 3, 10), (0, 6, 10), (2, 4, 11), (5, 5, 11)], [0, 0, 0]),
    duel(['..........', '.f......f.', '....==....', '..........', 'f........f', '~~b~~~~b~~',
          '~~b~~~~b~~', 'f........f', '..........', '....==....', '.f......f.', '..........'],
         [(0, 2, 10), (0, 7, 10), (2, 4, 10), (5, 5, 11), (15, 3, 11)], [1, 0, 0]),
    duel(['............', '....ffff....', '..ff....ff..', '.f........f.', '.f..====..f.', '.f..=..=..f.',
          '.f..=..=..f.', '.f..====..f.', '.f........f.', '..ff....ff..', '....ffff....', '............'],
         [(0, 2, 11), (0, 9, 11), (5, 5, 10), (6, 6, 10), (16, 4, 11), (20, 7, 11)], [1, 1, 0]),
    duel(['............', '.ff......ff.', '............', '^^^^....^^^^', '^^^^....^^^^', '.....==.....',
          '.....==.....', '.....==.....', '.....==.....', '^^^^....^^^^', '^^^^....^^^^', '............',
          '.ff......ff.', '............'],
         [(0, 3, 12), (0, 8, 12), (2, 5, 12), (6, 6, 12), (13, 4, 13), (15, 7, 13)], [1, 1, 1]),
    duel(['.....==.....', '.....==.....', '.ff..==..ff.', '.....==.....', '.....==.....', '============',
          '============', '.....==.....', '.....==.....', '.ff..==..ff.', '.....==.....', '.....==.....'],
         [(0, 2, 10), (0, 9, 10), (5, 5, 10), (10, 6, 10), (17, 4, 11), (19, 7, 11)], [0, 1, 0]),
]


def utf16(s):
    return b'\xff\xfe' + s.encode('utf-16-le')


def main():
    os.makedirs(OUT, exist_ok=True)
    # resources.pak: short N, N x (long absolute offset, long length), the PNGs back to back
    imgs = [png(*pak_image(i)) for i in range(252)]
    off, head = 2 + 16 * len(imgs), struct.pack('>h', len(imgs))
    for d in imgs:
        head += struct.pack('>qq', off, len(d))
        off += len(d)
    put('resources.pak', head + b''.join(imgs))
    # standalone pictures (placeholders at the sizes the code draws them)
    for name, w, h, c in (('logo', 120, 80, (160, 40, 30)), ('splash', 240, 320, (200, 190, 150)),
                          ('wsplash', 240, 100, (160, 40, 30)), ('face1', 64, 64, (90, 110, 160)),
                          ('face2', 64, 64, (160, 110, 90)), ('panel', 240, 19, (70, 50, 30)),
                          ('tpanel', 48, 16, (225, 215, 180)), ('epanel', 32, 24, (225, 215, 180))):
        put(name + '.png', png(w, h, c))
    put('font_image.png', font_png())
    put('chars.txt', utf16(CHARS))                        # BOM, then the glyph characters
    put('text.res', text_res())
    put('url.txt', utf16('http://localhost:8642/'))      # BOM, then the address up to the end
    # 0-2.mid: format 0 MIDI, one track holding a tempo event and end of track (silent)
    mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 11) \
        + bytes.fromhex('00ff510307a120' '60ff2f00')
    # 3-11.wav: PCM WAVE, mono, 8 kHz, 8 bit, 0.1 s of silence (0x80)
    wav = b'RIFF' + struct.pack('<I', 36 + 800) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
        + b'data' + struct.pack('<I', 800) + b'\x80' * 800
    for i in range(12):
        put('%d.%s' % (i, 'mid' if i < 3 else 'wav'), mid if i < 3 else wav)
    for i, d in enumerate(CAMPAIGN + DUELS):
        put('level%d' % (i + 1), d)


if __name__ == '__main__':
    main()
