#!/usr/bin/env python3
"""Usage (from the project's root): python3 build/catalog_images.py
Makes the placeholder images the built-in catalog (src/main/assets/database.sql) names, in
src/main/assets/data: an icon for each item (icons/items/256/<id>.webp) and an image for each
texture (materials/<name>/<name>.webp), then writes their list (path, MD5, size) into the
script's "files" section. The images are plain PNGs (one solid shape, placeholder.py's kind) under
the names the code reads; the platform decodes them by their content."""
import colorsys, hashlib, os, re, sqlite3, struct, zlib

ROOT = os.path.join('src', 'main', 'assets')
SCRIPT = os.path.join(ROOT, 'database.sql')
DATA = os.path.join(ROOT, 'data')


def png(rgb, circle, size=24):
    rows = b''
    for y in range(size):
        rows += b'\x00'
        for x in range(size):
            inside = not circle or (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (size / 2 - 1) ** 2
            rows += bytes(rgb) + (b'\xff' if inside else b'\x00')

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def colour_of(name):
    r, g, b = colorsys.hsv_to_rgb(hashlib.md5(name.encode()).digest()[0] / 255.0, 0.65, 0.75)
    return int(r * 255), int(g * 255), int(b * 255)


script = open(SCRIPT, encoding='utf-8').read()
database = sqlite3.connect(':memory:')
database.executescript(script)
images = {}
for (item,) in database.execute('SELECT id FROM items ORDER BY id'):
    images['icons/items/256/%s.webp' % item] = png(colour_of(item), True)
for name, colour in database.execute('SELECT name, color FROM textures ORDER BY name'):
    images['materials/%s/%s.webp' % (name, name)] = png(((colour >> 16) & 255, (colour >> 8) & 255, colour & 255), False)

rows = []
for path, data in sorted(images.items()):
    file = os.path.join(DATA, path)
    os.makedirs(os.path.dirname(file), exist_ok=True)
    open(file, 'wb').write(data)
    rows.append("    ('%s', '%s', %d)" % (path, hashlib.md5(data).hexdigest(), len(data)))
section = ('-- files: written by build/catalog_images.py\nINSERT INTO files (path, hash, size) VALUES\n'
           + ',\n'.join(rows) + ';\n-- end of files')
script = re.sub(r'-- files: written by build/catalog_images\.py\n.*?-- end of files', lambda m: section, script, flags=re.S)
open(SCRIPT, 'w', encoding='utf-8').write(script)
print('%d images in %s' % (len(images), DATA))
