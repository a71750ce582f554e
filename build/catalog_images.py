#!/usr/bin/env python3
"""Usage (from the project's root): python3 build/catalog_images.py
Makes the placeholder images the built-in catalog (src/main/assets/database.sql) names, in
src/main/assets/data: an icon for each item (icons/items/256/<id>.webp) and an image for each
texture (materials/<name>/<name>.webp), and a placeholder 3D model for each model item
(models/<id>_0.obj with its models/<id>_0.mtl), then writes their list (path, MD5, size) into the
script's "files" section. The images are plain PNGs (one solid shape, placeholder.py's kind) under
the names the code reads; the platform decodes them by their content. A model is one solid box of
the item's bounds (model2d, in centimetres; the model in metres, y up, the plan's y as -z) in the
item's first material: its colour, or its texture's image."""
import colorsys, hashlib, json, os, re, sqlite3, struct, zlib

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

# The box's corners are numbered 4x + 2y + z (0 low, 1 high); each face counter-clockwise from outside.
FACES = [((-1, 0, 0), (0, 1, 3, 2)), ((1, 0, 0), (4, 6, 7, 5)), ((0, -1, 0), (0, 4, 5, 1)),
         ((0, 1, 0), (2, 3, 7, 6)), ((0, 0, -1), (0, 2, 6, 4)), ((0, 0, 1), (1, 5, 7, 3))]
for item, model2d in database.execute("SELECT id, model2d FROM items WHERE id NOT LIKE 'room/%' AND id NOT LIKE 'ground/%' "
                                      "AND id NOT LIKE 'pr/%' ORDER BY id"):
    w, d, h, cx, cy, cz = [v / 100.0 for v in json.loads(model2d)['bounds']]
    low, high = (cx - w / 2, cz - h / 2, -cy - d / 2), (cx + w / 2, cz + h / 2, -cy + d / 2)
    name = 'models/%s_0' % item
    obj = ['mtllib %s.mtl' % os.path.basename(name)]
    obj += ['v %g %g %g' % tuple((low, high)[c >> (2 - a) & 1][a] for a in range(3)) for c in range(8)]
    obj += ['vt 0 0', 'vt 1 0', 'vt 1 1', 'vt 0 1'] + ['vn %d %d %d' % n for n, _ in FACES]
    material = database.execute('SELECT M.name, M.color, M.texture FROM materials M WHERE M.item_id = ? '
                                'AND M.material_set_id IS NULL ORDER BY M.position LIMIT 1', (item,)).fetchone()
    mtl = ['newmtl %s' % material[0]]
    rgb = [((material[1] or -1) >> s & 255) / 255.0 for s in (16, 8, 0)] if material[2] is None else [1, 1, 1]
    mtl.append('Kd %g %g %g' % tuple(rgb))
    if material[2] is not None:
        mtl.append('map_Kd ../materials/%s/%s.webp' % (material[2], material[2]))
    obj.append('usemtl %s' % material[0])
    for f, (_, c) in enumerate(FACES):
        corner = ['%d/%d/%d' % (c[i] + 1, i + 1, f + 1) for i in range(4)]
        obj += ['f %s %s %s' % (corner[0], corner[1], corner[2]), 'f %s %s %s' % (corner[0], corner[2], corner[3])]
    images[name + '.obj'] = ('\n'.join(obj) + '\n').encode()
    images[name + '.mtl'] = ('\n'.join(mtl) + '\n').encode()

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
print('%d files in %s' % (len(images), DATA))
