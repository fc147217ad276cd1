#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources/res/: blank images packed into
res0.pak .. res4.pak, the text files, rewards.txt and two short MIDI tunes. It reads no pak.

Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')
PACKS = [45, 82, 135, 178, 236]  # last slot of each pack
KEY = 83


def png(width, height, colour, text_rows=()):
    """A flat box of colour with a one-pixel transparent edge, and optionally a label centred in
    each 20-pixel row."""
    r, g, b = colour
    pixels = [[(r, g, b, 0 if (x in (0, width - 1) or y in (0, height - 1)) and width > 2 and height > 2 else 255)
               for x in range(width)] for y in range(height)]
    for row, text in enumerate(text_rows):
        left = (width - 6 * len(text)) // 2
        for i, letter in enumerate(text):
            for y, bits in enumerate(FONT.get(letter, [0] * 7)):
                for x in range(5):
                    if bits >> (4 - x) & 1:
                        pixels[row * 20 + 6 + y][left + 6 * i + x] = (255, 255, 255, 255)
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in line) for line in pixels)

    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# A 5x7 capital letter per row of bits, for the title menu labels.
FONT = {'A': [14, 17, 17, 31, 17, 17, 17], 'B': [30, 17, 17, 30, 17, 17, 30], 'C': [14, 17, 16, 16, 16, 17, 14],
        'D': [30, 17, 17, 17, 17, 17, 30], 'E': [31, 16, 16, 30, 16, 16, 31], 'G': [14, 17, 16, 23, 17, 17, 15],
        'H': [17, 17, 17, 31, 17, 17, 17], 'I': [14, 4, 4, 4, 4, 4, 14], 'L': [16, 16, 16, 16, 16, 16, 31],
        'M': [17, 27, 21, 21, 17, 17, 17], 'N': [17, 25, 21, 19, 17, 17, 17], 'O': [14, 17, 17, 17, 17, 17, 14],
        'P': [30, 17, 17, 30, 16, 16, 16], 'S': [15, 16, 16, 14, 1, 1, 30], 'T': [31, 4, 4, 4, 4, 4, 4],
        'U': [17, 17, 17, 17, 17, 17, 14], 'W': [17, 17, 17, 21, 21, 21, 10], 'X': [17, 17, 10, 4, 10, 17, 17]}
TITLE_ROWS = ['NEW GAME', 'CONTINUE', 'LOAD', '', 'OPTIONS', 'HELP', 'ABOUT', 'EXIT']


def unit_cell(unit_type):
    if unit_type in (0, 1, 2, 3, 5, 16):
        return 24, 32
    if unit_type in (4, 17):
        return 56, 64
    return 40, 48


def slot_image(slot):
    """Width, height and colour of each image slot, as the code and Drawable need them."""
    sizes = {0: (100, 40), 1: (77, 9), 2: (158, 160), 3: (16, 8), 4: (16, 8), 5: (8, 8), 6: (48, 10),
             7: (240, 60), 8: (9, 200), 9: (9, 200), 10: (120, 9), 11: (200, 200), 12: (170, 180),
             13: (10, 10), 14: (10, 10), 24: (240, 20), 25: (100, 116), 34: (100, 80), 53: (40, 40),
             54: (8, 8), 55: (48, 48), 155: (20, 8), 156: (40, 16), 162: (126, 20), 163: (315, 20),
             164: (80, 20), 165: (80, 20), 166: (16, 32), 167: (35, 40), 168: (24, 40), 169: (24, 24),
             172: (53, 58), 173: (24, 24), 175: (48, 32), 178: (399, 24), 216: (30, 5), 217: (80, 16),
             236: (28, 28)}
    if slot in sizes:
        size = sizes[slot]
    elif 15 <= slot <= 23:
        size = (40, 52)
    elif 26 <= slot <= 52 or 56 <= slot <= 70 or 157 <= slot <= 161 or slot in (176, 177):
        size = (16, 16) if slot < 36 or slot > 156 else (32, 32)
    elif 83 <= slot <= 101:
        w, h = unit_cell(slot - 83)
        size = (4 * w, 6 * h)
    elif 102 <= slot <= 120:
        size = (16, 16)
    elif 121 <= slot <= 139:
        size = (100, 60)
    elif 179 <= slot <= 193:
        size = (20, 20)
    elif 194 <= slot <= 215:
        size = (48, 48)
    else:
        size = (8, 8)
    if 83 <= slot <= 86:
        colour = (60, 110, 230)  # the heroes
    elif 87 <= slot <= 101:
        colour = (210, 60, 50)  # the other unit types
    elif slot in (25, 55):
        colour = (70, 110, 60)  # ground
    elif slot in (2, 7, 8, 9, 10, 24):
        colour = (90, 70, 40)  # frames, panels and the title menu labels
    else:
        colour = (150 + slot % 5 * 20, 150 + slot % 3 * 30, 140 + slot % 7 * 15)
    return size, colour


def write_paks():
    first = 0
    for index, last in enumerate(PACKS):
        chunks = []
        for slot in range(first, last + 1):
            (w, h), colour = slot_image(slot)
            image = png(w, h, colour, TITLE_ROWS if slot == 2 else ())
            chunks.append(bytes(b ^ KEY for b in image))
        data = struct.pack('>i', len(chunks)) + b''.join(struct.pack('>i', len(c)) for c in chunks)
        with open(os.path.join(OUT, 'res%d.pak' % index), 'wb') as f:
            f.write(data + b''.join(chunks))
        first = last + 1


def records(strings):
    """Each record in UTF-16BE chars, ended by '&'."""
    return ''.join(s + '&' for s in strings).encode('utf-16-be')


def block(lines):
    return lines + ['']


def entry(strings):
    return strings + ['', '']


SKILLS = ['Bolt', 'Heal', 'Fire wall', 'Lance', 'Slow', 'Flames', 'Ward', 'Meteor', 'Whirlwind', 'Bomb line',
          'Quake', 'Vanish', 'Haste', 'Blessing', 'Shield']
UNITS = ['Hero', 'Knight', 'Archer', 'Mage'] + ['Monster %d' % t for t in range(4, 7)] + ['Boss'] + \
        ['Monster %d' % t for t in range(8, 19)]
SCHOOLS = {0: 'Melee', 1: 'Blade', 2: 'Axe', 3: 'Bow', 4: 'Throwing', 5: 'Sling', 7: 'Light', 8: 'Fire',
           10: 'Nature', 11: 'Earth', 14: 'Spirit'}
GROUPS = [(0, 3), (4, 3), (8, 3), (12, 3), (16, 3), (20, 3), (0, 0), (24, 2), (27, 2), (0, 0), (30, 3), (34, 4)]
GROUPS += [(0, 0), (0, 0), (39, 4), (0, 0)]


def item_name(t):
    if t < 12:
        return '%s %d' % (['Tunic', 'Mail', 'Plate'][t % 3], t // 3 + 1)
    if t < 36:
        return '%s %d' % (['Dagger', 'Sword', 'Blade', 'Saber', 'Brand', 'Edge'][(t - 12) % 6], (t - 12) // 6 + 1)
    return ['Ruby', 'Topaz', 'Sapphire', 'Emerald', 'Diamond'][t - 36]


def common_lists():
    stat_names = ['-'] * 57
    for i, name in enumerate(['Strength', 'Dexterity', 'Intellect', 'Vitality', 'Luck', 'Max HP', 'Max MP',
                              'Moves', 'Sight', 'Range']):
        stat_names[9 + i] = name
    stat_names[21], stat_names[22] = 'Defence', 'Magic defence'
    stat_names[27], stat_names[28], stat_names[29] = 'Melee power', 'Ranged power', 'Magic power'
    stat_names[38] = 'Resistance'
    for i, name in SCHOOLS.items():
        stat_names[40 + i] = name
    list24 = ['-'] * 44
    for i, (first, count) in enumerate(GROUPS):
        if count:
            list24[first] = SCHOOLS[i]
            for row in range(count):
                list24[first + 1 + row] = ['Power', 'Reach', 'Duration', 'Area'][row]
    list5 = ['-'] * 75
    list5[0] = 'Slot '
    list5[1], list5[2] = 'Overwrite this save?', 'Fire: yes, right key: no'
    list5[7], list5[8], list5[9], list5[10] = 'Rewards', 'Money', 'Experience', 'Items'
    list5[11], list5[12] = 'Points spent', 'Are you sure?'
    list5[14], list5[15], list5[16] = 'Sell this item?', 'It is worn. Press * to sell', 'Buy this item?'
    list5[17], list5[18], list5[50] = 'Nothing to claim', 'Pick a member with left and right', 'Level up'
    list5[74] = '+-=?'
    list4 = ['-'] * 11
    list4[4], list4[7], list4[8], list4[10] = 'Resting', 'Victory', 'Quest updated', 'Enemy turn'
    filler = ['-'] * 8
    return [
        ['Attack', 'Move', 'Rest', 'Back', 'Skills', 'Shoot'],
        [s + ' ' for s in SKILLS] + [' MP'],
        ['-', '-', '-', '-', '-', 'Press any key', 'Turn '],
        list4,
        list5,
        ['Resume', 'Quests', 'Character', 'Equipment', 'Save', 'Load', 'Options', 'Tips', 'To title', 'Quit',
         'Level select'],
        ['Place', 'Party', 'Level', 'Money', 'Time'],
        ['On', 'Off', 'Off', 'Music', 'Tips'],
        [text for name in UNITS for text in (name + ' attacks', 'Defeat all enemies')],
        ['Base'] + ['Town %d' % n for n in range(1, 13)],
        filler,
        ['-', '-', '-', '-', '-', 'Level'],
        filler,
        ['Strength', 'Dexterity', 'Intellect', 'Vitality', 'Luck', '-', 'Level', 'Points'],
        ['Active quests', 'Finished quests'],
        filler,
        filler,
        ['-', 'The party has fallen'],
        ['Equip', 'Replace', 'Remove', 'Wear', 'Replace', 'Take off', 'Insert gem', 'Remove gem'],
        filler,
        ['-', 'No gems to use', 'Nothing to buy', 'Nothing to sell', 'No equipment', 'Not enough money',
         'Cannot save now', 'Nobody can use it'],
        ['Buy', 'Sell', 'Money', 'Price', '-', 'Not enough money', 'Buy', 'Sell'],
        ['-', 'Quest rewards'],
        list24,
        ['Stats'],
        stat_names,
        [item_name(t) for t in range(41)],
        ['Melee power +1', 'Ranged power +1', 'Magic power +1', 'Defence +5', 'Magic defence +5'],
    ]


def write_texts():
    lists = common_lists()
    assert len(lists) == 28
    strings = []
    for values in lists:
        strings += [str(len(values))] + values
    files = {
        'common.utf': strings,
        '1.utf': block(['About', 'A role-playing and tactics game.'] + ['Placeholder line %d.' % n for n in range(1, 31)]),
        '2.utf': block(['Help', 'Arrows move, fire confirms.', 'The left soft key opens the menu,',
                        'the right soft key goes back.'] + ['Placeholder line %d.' % n for n in range(1, 31)]),
        'messages.utf': sum([block(['Tip %d' % (n + 1), 'Placeholder tip text.']) for n in range(18)], []),
        'quests.utf': sum([entry(['Quests', '-', 'No quest here.'])] +
                          [entry(['Quest %d' % (n + 1), 'Town %d' % (n // 2 + 1), 'Placeholder quest text.'])
                           for n in range(24)], []),
        'skills.utf': ['Skill text %d-%d' % (n // 6, n % 6) for n in range(108)],
    }
    for n in range(2):
        files['dialogs%d.utf' % n] = sum([entry(['Dialog %d, page 1.' % (55 * n + i), 'Dialog %d, page 2.' % (55 * n + i)])
                                          for i in range(55)], [])
    for name, values in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(records(values))


def write_rewards():
    lines = ['// name, experience, least and most money, then the drop chance of item types 0 to 40 in 1/10000']
    for t in range(18):
        values = [20, 10, 30] + [0] * 41
        values[3 + 36 + t % 5] = 500
        lines.append(UNITS[t] + '\t' + '\t'.join(str(v) for v in values))
    with open(os.path.join(OUT, 'rewards.txt'), 'wb') as f:
        f.write(('\r\n'.join(lines) + '\r\n').encode('ascii'))


def write_midi(name, notes):
    track = b'\x00\xc0\x00'
    for note in notes:
        track += b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0])
    track += b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_paks()
    write_texts()
    write_rewards()
    write_midi('bgsound0.mid', [60, 64, 67, 72])
    write_midi('bgsound1.mid', [57, 60, 64, 60])
