#!/usr/bin/env python3
"""Writes every resource GameCanvas loads into src/main/resources (standard library only).

Placeholders: plain-fill PNGs, sprite models (.l330) and sheets (.g330) in the formats that
Sprite and SpriteSheet read, the five data tables in the byte order GameCanvas reads them,
the eight maps in the formats that Level reads, their scenery tiles and four short MIDI tunes.
Run: python3 tools/make_resources.py
"""
import colorsys, os, random, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rects):
    """RGBA PNG; rects are (x, y, w, h, 0xRRGGBB), drawn in order; colour -1 is transparent."""
    px = bytearray(w * h * 4)
    for x0, y0, rw, rh, c in rects:
        v = bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255)) if c >= 0 else bytes(4)
        for y in range(y0, y0 + rh):
            px[(y * w + x0) * 4:(y * w + x0 + rw) * 4] = v * rw
    raw = b''.join(b'\0' + px[y * w * 4:(y + 1) * w * 4] for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    put(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def fill(name, w, h, c):
    png(name, w, h, [(0, 0, w, h, c)])


def ring(name, w, h, c, t=2):
    png(name, w, h, [(0, 0, w, h, c), (t, t, w - 2 * t, h - 2 * t, -1)])


def hue(i, n, v=0.9):
    r, g, b = colorsys.hsv_to_rgb(i / n, 0.6, v)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def sh(*v):
    return struct.pack('>%dh' % len(v), *v)


def utf(s):
    b = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for these characters
    return struct.pack('>H', len(b)) + b


def cell(w, h, c):
    return (w, h, c, w // 2, h // 2)


def sprite(name, cells, actions, hit=None):
    """cells: (w, h, colour, anchorX, anchorY) side by side in the PNG; actions: lists of
    (cell, delay) frames. Box 0 is cell 0 around its anchor, box 1 the hit box."""
    w, h, _, ax, ay = cells[0]
    boxes = [(-ax, -ay, w, h), hit or (-ax, -ay, w, h)]
    l330 = sh(w, h) + bytes([len(boxes)]) + b''.join(sh(*b) for b in boxes) + bytes([len(actions)])
    for a in actions:
        l330 += bytes([len(a)]) + b''.join(sh(c) + bytes([0, d]) for c, d in a)
    g330, rects, x = sh(len(cells)), [], 0
    for cw, ch, c, cax, cay in cells:
        g330 += sh(x, 0, cw, ch, cax, cay)
        rects.append((x, 0, cw, ch, c))
        x += cw
    put(name + '.l330', l330)
    put(name + '.g330', g330)
    hh = max(c[1] for c in cells)
    png(name, x, hh, [(0, 0, x, hh, -1)] + rects)


def same(n, frames=1, c=0, d=0):
    return [[(c, d)] * frames for _ in range(n)]


def flashing(n, frames):
    """Even actions show cell 0, their odd hit-flash partners cell 1."""
    return [[(i % 2, 0)] * frames for i in range(n)]


def images():
    for name, w, h, c in [('logo2', 120, 60, 0x2050A0), ('soft0', 40, 20, 0x30A040), ('soft1', 40, 20, 0xC03030),
                          ('l0', 30, 12, 0x603010), ('l1', 20, 12, 0x603010), ('l2', 30, 12, 0xFFE040),
                          ('l3', 20, 12, 0xFFE040), ('t0', 240, 320, 0x102848), ('t1', 240, 64, 0x284878),
                          ('t2', 200, 60, 0xC08020), ('t3', 160, 24, 0x70B0E0), ('t4', 16, 60, 0xFFF0C0),
                          ('m0', 72, 72, 0x203060), ('m1', 16, 16, 0xD0D0D0), ('m2', 16, 16, 0xFFD000),
                          ('menuSet0', 48, 32, 0x4080C0), ('menuChoose', 24, 12, 0xFFD000),
                          ('shopNum0', 105, 10, 0xFFFFFF), ('shopNum1', 105, 10, 0xFFE080),
                          ('shopHave', 8, 8, 0x40E040), ('shopIcon4', 24, 24, 0x8080A0), ('shopIcon5', 24, 24, 0xA080A0),
                          ('uiHpBar0', 8, 8, 0x40C040), ('uiHpBar1', 8, 8, 0xC04040), ('uiHead0', 32, 32, 0x4070C0),
                          ('uiHead1', 32, 32, 0xC07040), ('uiBomb', 12, 12, 0xFF8000), ('e5', 40, 40, 0x404040)]:
        fill(name, w, h, c)
    for i in range(8):
        fill('menuFont%d' % i, 96, 24, hue(i, 8))
    for i in range(4):
        fill('menuSet%d' % (i + 1), 40, 20, (0x306030, 0x60E060, 0x603030, 0xE06060)[i])
        fill('shopIcon%d' % i, 24, 24, hue(i, 8))
        fill('shopIcon%d_' % i, 24, 24, hue(i + 4, 8))
        fill('shopLv%d' % (i + 1), 10, 10, hue(i, 4, 1.0))
    for i in range(3):
        ring('shopMark%d' % i, 28, 28, (0xFFFF00, 0xFFC000, 0xFF8000)[i])
        fill('shopLvUp%d' % i, 8, 8, (0x80FF80, 0x40FF40, 0x00E000)[i])
        fill('ActorLaser%d' % i, 7, 16, (0x9735F7, 0xD86FFF, 0xFFFFFF)[i])
    for i, c in enumerate((0xFFD700, 0xC0C0C0, 0xCD7F32, 0x4080FF, 0x808080)):
        fill('e%d' % i, 40, 40, c)


def sprites():
    for i, c in enumerate((0x4070C0, 0xC07040)):
        # head anchor at the bottom centre: the code places it 5 px above the panel's bottom edge
        sprite('ActorHead%d' % i, [(56, 56, c, 28, 56), (56, 56, 0x404040, 28, 56), (56, 56, 0xFFFFFF, 28, 56)],
               [[(1, 0)], [(2, 1), (0, 1)] * 3, [(0, 0)], [(1, 0)]])
        sprite('MyPlane%d' % i, [cell(24, 24, c), cell(24, 24, 0xFFFFFF)], flashing(16, 1), (-4, -4, 8, 8))
    big = {6: 32, 9: 32, 11: 32, 12: 32, 13: 32, 14: 40}
    for i in range(16):  # types 1-33; 8 facing actions for the aiming types
        s = big.get(i, 24)
        sprite('Enemy%d' % i, [cell(s, s, hue(i, 16, 0.8 if i in (10, 11, 12, 13, 14) else 1.0))], same(8))
    for i in range(4):  # scripted mid-bosses 34-37
        sprite('Enemy%d' % (16 + i), [cell(48, 40, hue(i, 4, 0.7))], same(8))
        sprite('Boss%d' % i, [cell(64, 48, hue(i + 0.5, 4, 0.6)), cell(64, 48, 0xFFFFFF)], flashing(22, 10))
    impact = [(1, 0)] * 3
    for k in range(8):
        sh_cells = [cell(*((4, 10) if k in (0, 4, 5) else (6, 8)), c=hue(k, 8, 1.0)), cell(10, 10, 0xFFFFA0)]
        acts = {1: 9, 2: 2, 3: 8}.get(k, 1)  # flight actions; 0/4/5 impact = 1, shot 1 impact = 9
        sprite('ActorShot%d' % k, sh_cells, [[(0, 0)]] * acts + ([impact] if k in (0, 1, 4, 5) else []))
        sprite('EnemyShot%d' % k, [cell(6 + k // 4 * 2, 6 + k // 4 * 2, hue(k, 8, 1.0))], same(1))
    # Blast action = explosion type: 0 small puff, 1 enemy, 2 large enemy
    sprite('Blast', [cell(12, 12, 0xFFE060), cell(24, 24, 0xFF9020), cell(40, 40, 0xFF4010)],
           [[(0, 0)] * 4, [(1, 1)] * 6, [(2, 1)] * 8])
    sprite('Shell', [(40, 40, 0x60C0FF, 20, -4)], same(1))  # drawn 24 px above the player: centred on it
    ring('Shell', 40, 40, 0x60C0FF, 3)
    for i, c in enumerate((0xFFFFC0, 0xC0FFFF)):
        sprite('Effect%d' % i, [cell(80, 80, c)], [[(0, 0)], [(0, 1)] * 10])
    sprite('Effect2', [cell(120, 120, 0xFFF0A0), cell(120, 120, 0xA0F0FF)], [[(0, 0)], [(1, 0)]])
    sprite('Item', [cell(12, 12, c) for c in (0xFFD700, 0xFFF080, 0xFF6000, 0xFF3060, 0x60C0FF)],
           [[(k, 0)] for k in range(5)])


def tables():
    shots = [('Пулемёт', 12, 2, 1), ('Веер', 10, 1, 1), ('Ракеты', 8, 4, 2), ('Самонаводящиеся ракеты', 6, 3, 2),
             ('Волна', 12, 2, 1), ('Тройной залп', 12, 1, 1), ('Торпеды', 8, 4, 2), ('Иглы', 8, 3, 2)]
    put('actorShot.dat', struct.pack('>i', len(shots)) + b''.join(
        sh(1) + bytes([k]) + utf(n) + utf('') + sh(s, p, r) for k, (n, s, p, r) in enumerate(shots)))
    # 0-7 bullets (speed px/tick, damage), 8-9 beams (damage per tick)
    eshots = [(3, 8), (4, 8), (3, 10), (4, 10), (5, 6), (3, 12), (4, 8), (5, 15), (0, 2), (0, 3)]
    put('enemyShot.dat', struct.pack('>i', len(eshots)) + b''.join(
        sh(1) + bytes([k]) + utf('Пуля') + utf('') + sh(s, p, 0) for k, (s, p) in enumerate(eshots)))
    items = ['Монета', 'Монета', 'Бомба', 'Аптечка', 'Щит']  # kinds 0-4 as updateItems treats them
    put('item_H.dat', struct.pack('>i', len(items)) + b''.join(sh(1) + utf(n) + utf('') for n in items))
    assert len(ENEMIES) == 41
    put('MainEnemy.dat', struct.pack('>i', 41) + b''.join(enemy(t, **kw) for t, kw in enumerate(ENEMIES, 1)))
    # SubEnemy: turrets. (actionType 2 = aims at the player, life, bullet, continuous, interval, pattern, timed shots)
    subs = [(2, 8, 0, 1, 50, 6, ()), (2, 10, 1, 0, 1, 0, ((40, 2), (90, 2), (140, 2), (190, 2))),
            (0, 6, 4, 1, 30, 0, ())]
    data = struct.pack('>i', len(subs))
    for i, (act, life, bullet, cont, interval, pat, fires) in enumerate(subs):
        f4 = list(fires) + [(0, 0)] * (4 - len(fires))
        data += sh(i) + utf('Башня') + utf('') + sh(act, life, 20, 1, 0, -1, 0, bullet)
        data += bytes([cont]) + sh(interval, pat) + sh(*sum(f4, ()))
    put('SubEnemy.dat', data)


NONE = (-1, -1, 0, -1, -1, -1)  # phase: length, angle, action, sweep start, sweep end, approach divisor


def enemy(t, life, score=10, speed=2, layer=0, explosion=1, drop=0, chance=300, bullet=0, cont=0, interval=1,
          pattern=0, fires=(), move=90, phases=(), reset=None, aim=0, kids=()):
    kids4 = list(kids) + [(-1, 0, 0)] * (4 - len(kids))
    f4 = list(fires) + [(0, 0)] * (4 - len(fires))
    p3 = list(phases) + [NONE] * (3 - len(phases))
    return (sh(t) + utf('Враг %d' % t) + utf('') + sh(aim, 0, speed, life, score, layer, explosion, 0, drop, chance)
            + bytes([len(kids) > 0]) + sh(len(kids)) + sh(*sum(kids4, ())) + sh(bullet) + bytes([cont])
            + sh(interval, pattern) + sh(*sum(f4, ())) + sh(move, 0, 0, 0) + sh(*sum(p3, ()))
            + sh(move if reset is None else reset, 0))


def swoop(end):
    return dict(phases=[(50, 90, 0, -1, -1, -1), (30, -1, 0, 90, end, -1)], reset=end % 360)


def zig(a, b, f=40):
    return dict(phases=[(f, a, 0, -1, -1, -1), (f, b, 0, -1, -1, -1), (f, a, 0, -1, -1, -1)], reset=90)


def loop(end, down=50):
    return dict(phases=[(down, 90, 0, -1, -1, -1), (90, -1, 0, 90, end, -1)], reset=90)


SNIPE = dict(speed=1, phases=[(250, 90, 0, -1, -1, 2)], bullet=4)
GROUND = dict(layer=1, speed=0, score=20)
ENEMIES = [
    dict(life=4, speed=3, fires=[(25, 6)]), dict(life=3, speed=4),                                   # 1-2 dive
    dict(life=4, speed=3, fires=[(30, 6)], **swoop(180)), dict(life=4, speed=3, fires=[(30, 6)], **swoop(0)),
    dict(life=5, fires=[(40, 0), (80, 0)], **zig(60, 120)), dict(life=5, fires=[(40, 0), (80, 0)], **zig(120, 60)),
    dict(life=5, speed=3, fires=[(50, 6)], **loop(450)), dict(life=5, speed=3, fires=[(50, 6)], **loop(-270)),
    dict(life=4, speed=4, **loop(450, 30)),                                                          # 7-9 loops
    dict(life=8, speed=1, aim=1, bullet=1, cont=1, interval=45, pattern=6, score=20),                  # 10-11 aim
    dict(life=10, speed=1, aim=1, bullet=1, cont=1, interval=60, pattern=2, score=20),
    dict(life=8, score=20, fires=[(120, 6), (170, 6), (220, 6)], reset=180, **SNIPE),              # 12-13 stop
    dict(life=8, score=20, fires=[(120, 3), (170, 3), (220, 3)], reset=0, **SNIPE),
    dict(life=30, score=40, speed=1, explosion=2, drop=3, chance=600, bullet=1,                            # 14-15 heavy
         fires=[(40, 2), (100, 2), (160, 2), (220, 2)]),
    dict(life=35, score=40, speed=1, explosion=2, drop=2, chance=500, bullet=1, fires=[(60, 4), (140, 4)]),
    dict(life=3, speed=4, move=60), dict(life=3, speed=4, move=120),                                 # 16-17 darts
    dict(life=6, speed=3, fires=[(20, 0), (40, 0)], **swoop(180)),                                   # 18
    dict(life=6, cont=1, interval=30),                                                               # 19
    dict(life=20, score=50, speed=1, explosion=2, drop=2, chance=500, kids=[(2, 0, 12)]),                  # 20 carrier
    dict(life=10, cont=1, interval=60, pattern=6, **GROUND), dict(life=12, cont=1, interval=80, pattern=2, **GROUND),
    dict(life=20, explosion=2, bullet=6, cont=1, interval=90, pattern=4, **GROUND),                         # 23-24 bunker
    dict(life=25, explosion=2, bullet=6, cont=1, interval=120, pattern=5, **GROUND),
    dict(life=15, explosion=2, drop=2, chance=400, kids=[(0, -8, 0), (1, 8, 0)], **GROUND),                # 25-26 tank
    dict(life=12, explosion=2, drop=2, chance=400, kids=[(0, 0, 0)], **GROUND),
    dict(life=15, layer=1, speed=1, move=0, explosion=2, cont=1, interval=70, pattern=6, score=20),        # 27-28 move
    dict(life=15, layer=1, speed=1, move=180, explosion=2, cont=1, interval=70, pattern=6, score=20),
    dict(life=30, explosion=2, drop=3, chance=700, kids=[(0, -12, -8), (0, 12, -8), (1, 0, 10)], **GROUND),  # 29-30
    dict(life=25, explosion=2, drop=3, chance=700, kids=[(1, -12, 0), (1, 12, 0)], **GROUND),
    dict(life=5, speed=3, fires=[(30, 6)], **zig(45, 135, 30)), dict(life=5, speed=3, fires=[(30, 6)], **zig(135, 45, 30)),
    dict(life=6, speed=3, fires=[(60, 1)], **loop(450, 40)),                                         # 33
] + [dict(life=80 + 20 * i, score=200, speed=1, explosion=2, drop=4, chance=1000) for i in range(4)] \
  + [dict(life=300 + 100 * i, score=500, speed=1, explosion=2, drop=-1, chance=0) for i in range(4)]     # 34-41


SETS = [('x', 24, (0x2E7D32, 0xC8B560, 0x1B5E20)), ('c', 31, (0x5D6D64, 0x9E9E9E, 0x4E5B31)),
        ('g', 24, (0x7B3F1D, 0xD2A05A, 0x5A2E14)), ('t', 17, (0xF0F8FF, 0xB0D8F0, 0xFFFFFF))]
MAPS = [((1, 2, 3, 4, 21), 0), ((5, 6, 7, 10, 22, 25), 34), ((8, 9, 11, 12, 23, 26), 0),
        ((13, 14, 16, 17, 27, 28), 35), ((15, 18, 19, 20, 24, 29), 0), ((30, 31, 32, 33, 21, 25), 36),
        ((1, 5, 9, 11, 14, 18, 22, 26, 29, 31), 0), ((3, 4, 7, 12, 15, 16, 17, 20, 23, 27, 30), 37)]
# flyers with a path come in a stream of three from one x, chosen so the path stays on screen
STREAM_X = {3: 170, 4: 40, 5: 80, 6: 150, 7: 150, 8: 60, 9: 150, 16: 10, 17: 206, 18: 170, 27: 10, 28: 198,
            31: 60, 32: 150, 33: 150}


def scenery():
    for s, (p, n, cols) in enumerate(SETS):
        for i in range(n):
            fill('%s_%d' % (p, i), 24 + (i * 37 + s * 11) % 77, 24 + (i * 53 + s * 7) % 127, cols[i % 3])
    for d, (types, mid) in enumerate(MAPS):
        rnd, h = random.Random(d), 1320 + 60 * d  # scroll distance h - 320 px at 1 px per 60 ms tick
        n = SETS[d // 2][1]
        tiles = [(rnd.randrange(n), rnd.randrange(-30, 200), y, rnd.randrange(4))
                 for y in range(-60, h, 70) for _ in range(rnd.randrange(1, 3))]
        put('ctt_map%d_map.dat' % d, struct.pack('>iii', 240, h, len(tiles))
            + b''.join(struct.pack('>bhhb', *t) for t in tiles))
        spawns = []
        for k, y in enumerate(range(h - 420, 140, -100)):
            t = types[k % len(types)]
            e = ENEMIES[t - 1]
            if t in STREAM_X:
                spawns += [(t, STREAM_X[t], y - 16 * j) for j in range(3)]
            else:  # others in a line, fewer of the big or ground ones
                c = 1 if e.get('kids') or e.get('life') >= 20 else 2 if e.get('layer') or e.get('speed') == 1 else 3
                spawns += [(t, 20 + (200 - 32) * j // max(c - 1, 1) if c > 1 else 104, y) for j in range(c)]
        if mid:
            spawns.append((mid, 96, (h // 2) // 100 * 100 + 50))
        spawns.append((38 + d // 2, 88, 20))  # boss last, near the top: stops the scroll
        put('ctt_map%d_enemy.dat' % d, struct.pack('>i', len(spawns)) + b''.join(sh(*r) for r in spawns))


def music():
    tunes = [(72, 74, 76, 79, 76, 74, 72, 67), (60, 64, 67, 72, 67, 64, 60, 55),
             (69, 72, 76, 72, 69, 64, 69, 76), (62, 65, 69, 74, 72, 69, 65, 62)]
    for i, notes in enumerate(tunes):
        ev = b'\0\xff\x51\x03\x07\xa1\x20' + bytes((0, 0xC0, (80, 0, 30, 48)[i]))
        ev += b''.join(bytes((0, 0x90, n, 96, 96, 0x80, n, 0)) for n in notes) + b'\0\xff\x2f\0'
        put('%d.mid' % (i + 1), b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    sprites()
    tables()
    scenery()
    music()
