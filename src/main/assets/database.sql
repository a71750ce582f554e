-- The built-in catalog. BuiltInDataManager builds the shipped database (database.sqlite in the
-- files directory) from this script, one statement per ";" at a line's end; user_version is the
-- version of the data, and the database is built again when it differs from the one here.
-- Titles and texts are columns per language (title_en, title_ru...), English being the fallback.
-- Images are files of the data folder (assets/data, or the downloaded copy in the cache), listed
-- in "files"; build/catalog_images.py makes their placeholders and writes that list.
PRAGMA user_version = 1;

CREATE TABLE languages (id INTEGER PRIMARY KEY, code TEXT NOT NULL);

-- parent_id 0: a root category, shown as a tab. layout 1: the subcategories are shown together
-- with their items. icon: a drawable resource of the app.
CREATE TABLE categories (id INTEGER PRIMARY KEY, catalog_id INTEGER NOT NULL, parent_id INTEGER NOT NULL DEFAULT 0,
    position INTEGER NOT NULL, layout INTEGER NOT NULL DEFAULT 0, icon TEXT, path TEXT, title_en TEXT);

-- class_name: Ns, Door, Window, OpenClose or Light. model2d: for models, the 2D model as JSON
-- (parts in centimetres around the centre; "material" is a position in the item's materials;
-- bounds are width, depth and height); for rooms and grounds, the outline's points and the type.
CREATE TABLE items (id TEXT PRIMARY KEY, catalog_id INTEGER NOT NULL, category_id INTEGER NOT NULL,
    position INTEGER NOT NULL, class_name TEXT, free INTEGER NOT NULL DEFAULT 0, title_en TEXT, model2d TEXT);

-- The materials of a model (material_set_id NULL, positions from 0) and of its material sets;
-- a room's by their names (floor, ceil, indoor, outdoor).
-- Colours are ARGB; a texture is a name in "textures".
CREATE TABLE materials (item_id TEXT NOT NULL, material_set_id INTEGER, position INTEGER NOT NULL,
    name TEXT, color INTEGER, color_texture INTEGER, texture TEXT);

-- The variants an item is sold in; the default one also holds the texts the others lack.
CREATE TABLE material_sets (id INTEGER PRIMARY KEY, item_id TEXT NOT NULL, position INTEGER NOT NULL,
    is_default INTEGER NOT NULL DEFAULT 0, sku TEXT, url TEXT, url_image TEXT, title_en TEXT, info_en TEXT);

-- hidden: a group the material chooser does not list. editable: a material with the texture may
-- be changed by the user.
CREATE TABLE texture_groups (id TEXT PRIMARY KEY, position INTEGER NOT NULL, hidden INTEGER NOT NULL DEFAULT 0, title_en TEXT);
CREATE TABLE textures (name TEXT PRIMARY KEY, group_id TEXT, position INTEGER NOT NULL, color INTEGER,
    scale REAL NOT NULL DEFAULT 1, legacy INTEGER NOT NULL DEFAULT 0, editable INTEGER NOT NULL DEFAULT 1);
-- A texture's material info for realistic renders, as MaterialInfo reads it: the images of its maps
-- (base, diffuse, normal, roughness, metalness), files in the texture's folder of the data.
CREATE TABLE material_info (name TEXT PRIMARY KEY, info TEXT NOT NULL);

CREATE TABLE room_titles (type INTEGER PRIMARY KEY, title_en TEXT);
CREATE TABLE tags (id INTEGER PRIMARY KEY, title_en TEXT);
CREATE TABLE files (path TEXT PRIMARY KEY, hash TEXT NOT NULL, size INTEGER NOT NULL);

-- The search index: its words, the names of what is found ("item:<id>", "category:<id>"), and
-- which word finds what in which language and catalog.
CREATE TABLE search_index_words (id INTEGER PRIMARY KEY, word TEXT NOT NULL);
CREATE TABLE search_index_ids (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE search_index (index_id INTEGER NOT NULL, word_id INTEGER NOT NULL, language_id INTEGER, catalog_id INTEGER);

INSERT INTO languages (id, code) VALUES (1, 'en');

INSERT INTO categories (id, catalog_id, parent_id, position, layout, icon, path, title_en) VALUES
    (1, 1, 0, 1, 0, 'icon_catalog_rooms', 'rooms', 'Rooms'),
    (2, 1, 0, 2, 0, 'icon_catalog_doors_windows', 'doors_windows', 'Doors and windows'),
    (3, 1, 0, 3, 1, 'icon_catalog_furniture', 'furniture', 'Furniture'),
    (4, 1, 3, 1, 0, NULL, 'furniture/living_room', 'Living room'),
    (5, 1, 3, 2, 0, NULL, 'furniture/bedroom', 'Bedroom');

INSERT INTO items (id, catalog_id, category_id, position, class_name, free, title_en, model2d) VALUES
    ('room/rect', 1, 1, 1, NULL, 1, 'Rectangular room',
        '{"type": 1, "points": [[-250, -200], [250, -200], [250, 200], [-250, 200]]}'),
    ('room/l', 1, 1, 2, NULL, 1, 'L-shaped room',
        '{"type": 0, "points": [[-250, -200], [250, -200], [250, 0], [0, 0], [0, 200], [-250, 200]]}'),
    ('ground/rect', 1, 1, 3, NULL, 1, 'Ground area',
        '{"points": [[-500, -500], [500, -500], [500, 500], [-500, 500]]}'),
    ('door_1', 1, 2, 1, 'Door', 1, 'Wooden door',
        '{"level": 2, "bounds": [90, 12, 210, 0, 0, 105], "parts": [
            {"type": 1, "data": [-45, -6, 45, -6, 45, 6, -45, 6], "closed": true, "material": 0, "fill": "#FFC19A6B", "stroke": "#FF404040", "strokeWidth": 1},
            {"type": 0, "data": [-45, 6, -45, -84], "stroke": "#FF404040", "strokeWidth": 2},
            {"type": 5, "data": [-135, -84, 45, 96, 270, 90], "stroke": "#FF808080", "strokeWidth": 1}]}'),
    ('door_2', 1, 2, 2, 'Door', 0, 'Glass door',
        '{"level": 2, "bounds": [80, 12, 210, 0, 0, 105], "parts": [
            {"type": 1, "data": [-40, -6, 40, -6, 40, 6, -40, 6], "closed": true, "material": 0, "fill": "#FF8B5A2B", "stroke": "#FF404040", "strokeWidth": 1},
            {"type": 0, "data": [-40, 6, -40, -74], "stroke": "#FF404040", "strokeWidth": 2},
            {"type": 5, "data": [-120, -74, 40, 86, 270, 90], "stroke": "#FF808080", "strokeWidth": 1}]}'),
    ('window_1', 1, 2, 3, 'Window', 1, 'Double window',
        '{"level": 2, "overTheFloor": 90, "bounds": [120, 12, 140, 0, 0, 70], "parts": [
            {"type": 1, "data": [-60, -6, 60, -6, 60, 6, -60, 6], "closed": true, "material": 0, "fill": "#FFFFFFFF", "stroke": "#FF404040", "strokeWidth": 1},
            {"type": 0, "data": [-60, 0, 60, 0], "stroke": "#FF6FA8DC", "strokeWidth": 2},
            {"type": 0, "data": [0, -6, 0, 6], "stroke": "#FF404040", "strokeWidth": 1}]}'),
    ('sofa_1', 1, 4, 1, 'Ns', 0, 'Corner sofa',
        '{"level": 1, "bounds": [220, 160, 85, 0, 0, 43], "parts": [
            {"type": 0, "data": [-110, -80, 110, -80, 110, -10, -40, -10, -40, 80, -110, 80], "closed": true, "material": 0, "fill": "#FF9E9E9E", "stroke": "#FF505050", "strokeWidth": 2},
            {"type": 1, "data": [-110, -80, 110, -80, 110, -62, -110, -62], "closed": true, "material": 0, "fill": "#FF8A8A8A", "stroke": "#FF505050", "strokeWidth": 1},
            {"type": 1, "data": [-110, -62, -92, -62, -92, 80, -110, 80], "closed": true, "material": 0, "fill": "#FF8A8A8A", "stroke": "#FF505050", "strokeWidth": 1}]}'),
    ('armchair_1', 1, 4, 2, 'Ns', 1, 'Armchair',
        '{"level": 1, "bounds": [80, 80, 90, 0, 0, 45], "parts": [
            {"type": 1, "data": [-40, -40, 40, -40, 40, 40, -40, 40], "closed": true, "material": 0, "fill": "#FF4A6FA5", "stroke": "#FF303030", "strokeWidth": 2},
            {"type": 1, "data": [-40, -40, 40, -40, 40, -25, -40, -25], "closed": true, "material": 0, "fill": "#FF3F5F8F", "stroke": "#FF303030", "strokeWidth": 1},
            {"type": 1, "data": [-40, -25, -30, -25, -30, 40, -40, 40], "closed": true, "material": 0, "fill": "#FF3F5F8F", "stroke": "#FF303030", "strokeWidth": 1},
            {"type": 1, "data": [30, -25, 40, -25, 40, 40, 30, 40], "closed": true, "material": 0, "fill": "#FF3F5F8F", "stroke": "#FF303030", "strokeWidth": 1}]}'),
    ('table_1', 1, 4, 3, 'Ns', 1, 'Coffee table',
        '{"level": 1, "bounds": [100, 60, 45, 0, 0, 23], "parts": [
            {"type": 3, "data": [-44, -24, -41, -24], "material": 1, "fill": "#FF303030"},
            {"type": 3, "data": [44, -24, 47, -24], "material": 1, "fill": "#FF303030"},
            {"type": 3, "data": [-44, 24, -41, 24], "material": 1, "fill": "#FF303030"},
            {"type": 3, "data": [44, 24, 47, 24], "material": 1, "fill": "#FF303030"},
            {"type": 1, "data": [-50, -30, 50, -30, 50, 30, -50, 30], "closed": true, "material": 0, "fill": "#FFC19A6B", "stroke": "#FF505050", "strokeWidth": 2}]}'),
    ('bed_1', 1, 5, 1, 'Ns', 0, 'Double bed',
        '{"level": 1, "bounds": [160, 210, 50, 0, 0, 25], "parts": [
            {"type": 1, "data": [-80, -105, 80, -105, 80, 105, -80, 105], "closed": true, "material": 0, "fill": "#FFC19A6B", "stroke": "#FF505050", "strokeWidth": 2},
            {"type": 1, "data": [-74, -99, 74, -99, 74, 99, -74, 99], "closed": true, "material": 1, "fill": "#FF9E9E9E", "stroke": "#FF707070", "strokeWidth": 1},
            {"type": 1, "data": [-66, -95, -6, -95, -6, -65, -66, -65], "closed": true, "fill": "#FFFFFFFF", "stroke": "#FF707070", "strokeWidth": 1},
            {"type": 1, "data": [6, -95, 66, -95, 66, -65, 6, -65], "closed": true, "fill": "#FFFFFFFF", "stroke": "#FF707070", "strokeWidth": 1}]}'),
    ('lamp_1', 1, 5, 2, 'Light', 1, 'Floor lamp',
        '{"level": 1, "bounds": [40, 40, 160, 0, 0, 80], "parts": [
            {"type": 3, "data": [0, 0, 20, 0], "material": 0, "fill": "#FFF5E6C8", "stroke": "#FF808080", "strokeWidth": 1},
            {"type": 3, "data": [0, 0, 3, 0], "material": 1, "fill": "#FFC0C0C0"}]}');

INSERT INTO materials (item_id, material_set_id, position, name, color, color_texture, texture) VALUES
    ('door_1', NULL, 0, 'leaf', NULL, NULL, 'wood_1'),
    ('door_1', NULL, 1, 'chrome_handle', 0xFFC0C0C0, NULL, NULL),
    ('door_2', NULL, 0, 'frame', NULL, NULL, 'wood_2'),
    ('door_2', NULL, 1, 'glass', NULL, NULL, 'glass_1'),
    ('window_1', NULL, 0, 'color_frame', 0xFFFFFFFF, NULL, NULL),
    ('window_1', NULL, 1, 'glass', NULL, NULL, 'glass_1'),
    ('sofa_1', NULL, 0, 'fabric', NULL, NULL, 'fabric_1'),
    ('sofa_1', NULL, 1, 'legs', NULL, NULL, 'wood_2'),
    ('sofa_1', 1, 0, 'fabric', NULL, NULL, 'fabric_1'),
    ('sofa_1', 2, 0, 'fabric', NULL, NULL, 'fabric_2'),
    ('armchair_1', NULL, 0, 'fabric', NULL, NULL, 'fabric_2'),
    ('table_1', NULL, 0, 'top', NULL, NULL, 'wood_1'),
    ('table_1', NULL, 1, 'color_legs', 0xFF303030, NULL, NULL),
    ('bed_1', NULL, 0, 'frame', NULL, NULL, 'wood_1'),
    ('bed_1', NULL, 1, 'linen', NULL, NULL, 'fabric_1'),
    ('lamp_1', NULL, 0, 'color_shade', 0xFFF5E6C8, NULL, NULL),
    ('lamp_1', NULL, 1, 'chrome_pole', 0xFFC0C0C0, NULL, NULL),
    ('room/rect', NULL, 0, 'floor', NULL, NULL, 'tiles_1'),
    ('room/rect', NULL, 1, 'ceil', NULL, NULL, 'wallp_1_1'),
    ('room/rect', NULL, 2, 'indoor', NULL, NULL, 'wallp_1_1'),
    ('room/rect', NULL, 3, 'outdoor', NULL, NULL, 'bricks_1'),
    ('room/l', NULL, 0, 'floor', NULL, NULL, 'tiles_1'),
    ('room/l', NULL, 1, 'ceil', NULL, NULL, 'wallp_1_1'),
    ('room/l', NULL, 2, 'indoor', NULL, NULL, 'wallp_1_1'),
    ('room/l', NULL, 3, 'outdoor', NULL, NULL, 'bricks_1');

INSERT INTO material_sets (id, item_id, position, is_default, sku, url, url_image, title_en, info_en) VALUES
    (1, 'sofa_1', 1, 1, 'SOFA-1-GREY', 'https://shop.example/sofa-1', NULL, 'Grey fabric', 'A roomy corner sofa for the living room.'),
    (2, 'sofa_1', 2, 0, 'SOFA-1-BLUE', NULL, NULL, 'Blue fabric', NULL),
    (3, 'armchair_1', 1, 1, 'ARMCHAIR-1', NULL, NULL, 'Blue fabric', NULL),
    (4, 'bed_1', 1, 1, 'BED-1', 'https://shop.example/bed-1', NULL, 'Oak frame', 'A double bed with an oak frame.');

INSERT INTO texture_groups (id, position, hidden, title_en) VALUES
    ('wood', 1, 0, 'Wood'),
    ('fabric', 2, 0, 'Fabric'),
    ('walls', 3, 0, 'Walls'),
    ('floor', 4, 0, 'Floor'),
    ('glass', 5, 1, 'Glass');

INSERT INTO textures (name, group_id, position, color, scale, legacy, editable) VALUES
    ('wood_1', 'wood', 1, 0xFFC19A6B, 1, 0, 1),
    ('wood_2', 'wood', 2, 0xFF8B5A2B, 1, 0, 1),
    ('wood_3', 'wood', 3, 0xFFA0785A, 1, 1, 1),
    ('fabric_1', 'fabric', 1, 0xFF9E9E9E, 1, 0, 1),
    ('fabric_2', 'fabric', 2, 0xFF4A6FA5, 1, 0, 1),
    ('wallp_1_1', 'walls', 1, 0xFFEDE3D1, 1, 0, 1),
    ('bricks_1', 'walls', 2, 0xFFB5533C, 2, 0, 1),
    ('tiles_1', 'floor', 1, 0xFFD8D8D0, 1, 0, 1),
    ('glass_1', 'glass', 1, 0xFFBFD9E6, 1, 0, 0);

-- Each texture's one image is its diffuse map.
INSERT INTO material_info (name, info) SELECT name, '{"diffuse": {"image": "' || name || '.webp"}}' FROM textures;

INSERT INTO room_titles (type, title_en) VALUES
    (0, 'Room'), (1, 'Living room'), (2, 'Bedroom'), (3, 'Kitchen'), (4, 'Bathroom'), (5, 'Hall');

INSERT INTO tags (id, title_en) VALUES (1, 'Modern'), (2, 'Classic'), (3, 'Small flat');

-- files: written by build/catalog_images.py
INSERT INTO files (path, hash, size) VALUES
    ('icons/items/256/armchair_1.webp', 'f021e29ed4236eeeb0cec63c716122ab', 140),
    ('icons/items/256/bed_1.webp', '68ba388176eabb1e3a257de2ab4b72eb', 140),
    ('icons/items/256/door_1.webp', '82c03017e49c9ee7b4276f7357967ca8', 141),
    ('icons/items/256/door_2.webp', 'c00f17ea2862cc0f7e1295d1b234b77a', 141),
    ('icons/items/256/ground/rect.webp', 'bd9f3a93db8cffb255797b6813599150', 141),
    ('icons/items/256/lamp_1.webp', 'd56c2485ffd458183a0e91fcd7330109', 141),
    ('icons/items/256/room/l.webp', '828151fad30c2bfa152dfa0432c512c2', 141),
    ('icons/items/256/room/rect.webp', '0836afcb9398658ca2e49b225d92ec70', 140),
    ('icons/items/256/sofa_1.webp', '36e7adf7799e265ce49b7e7d88f0cfe3', 141),
    ('icons/items/256/table_1.webp', '36e7adf7799e265ce49b7e7d88f0cfe3', 141),
    ('icons/items/256/window_1.webp', '78151090292d0e2845cc7a2a2d964d56', 140),
    ('materials/bricks_1/bricks_1.webp', '03a1ea8b89a8f4fa00c9d06f25190956', 94),
    ('materials/fabric_1/fabric_1.webp', '6436e09de03baf562ef75bd916aa302e', 94),
    ('materials/fabric_2/fabric_2.webp', 'ec6d9ffa2070c90be7b7f4369dd4d41d', 94),
    ('materials/glass_1/glass_1.webp', '4dc698ad8e3cdb63e2cd962c731af753', 94),
    ('materials/tiles_1/tiles_1.webp', '216dc42ff0c9406b9d942c2cf735d141', 94),
    ('materials/wallp_1_1/wallp_1_1.webp', '44f087d26f497caefb29517ca2c21c7d', 94),
    ('materials/wood_1/wood_1.webp', '1476e105dfc748e1fd3823f3e0a1aabb', 94),
    ('materials/wood_2/wood_2.webp', '98d7ce9e5f7b5b3aed3edc84ad2c3b7a', 94),
    ('materials/wood_3/wood_3.webp', '59ca3d9dd1989f6f0aa05bbe8ee502a5', 94),
    ('models/armchair_1_0.mtl', 'c5a80fb69f3dc904ea79b9427e8239a1', 66),
    ('models/armchair_1_0.obj', 'eb03a7b451140391cde8eba37d3a346a', 475),
    ('models/bed_1_0.mtl', '141e115af2562513b4f6cd0a6e468c4d', 61),
    ('models/bed_1_0.obj', 'c918b0c5c9770bc9ad8c9b74985403ba', 477),
    ('models/door_1_0.mtl', 'f1be40bdea859aa257430dd655fb2587', 60),
    ('models/door_1_0.obj', '5f14b10e3d00deb401910072f5fc4dfd', 485),
    ('models/door_2_0.mtl', 'a9d4d1cf2971483a8efabcd39a02f511', 61),
    ('models/door_2_0.obj', '2f4b1d46fa00dbab306864bb53b1e634', 478),
    ('models/lamp_1_0.mtl', '21760e26c6e1a452df0f786bffea924a', 49),
    ('models/lamp_1_0.obj', 'ff017174c78f94efd456831fe3362c03', 476),
    ('models/sofa_1_0.mtl', '0337f12aaae3ad319625267ca8f3f922', 66),
    ('models/sofa_1_0.obj', '3e88ef4b41e18af7dbc1446866b99e46', 495),
    ('models/table_1_0.mtl', '24f1bff51ab7afc8065341628fdc48d6', 59),
    ('models/table_1_0.obj', '5c1ea0b7effdad46f6b87b632a56b313', 493),
    ('models/window_1_0.mtl', '9ccd4e3e58a7e695c29b1d8a5e4d1a6f', 28),
    ('models/window_1_0.obj', '832edc6474f9536d59276b025a0ceb33', 486);
-- end of files

-- The search index, made from the English titles of the catalog's items and categories: every
-- word of a title finds what bears the title.
CREATE TEMP TABLE title_words (name TEXT, catalog_id INTEGER, word TEXT);
WITH RECURSIVE split (name, catalog_id, word, rest) AS (
    SELECT name, catalog_id, '', lower(title) || ' ' FROM (
        SELECT 'item:' || id AS name, catalog_id, title_en AS title FROM items
        UNION ALL
        SELECT 'category:' || id, catalog_id, title_en FROM categories)
    UNION ALL
    SELECT name, catalog_id, substr(rest, 1, instr(rest, ' ') - 1), substr(rest, instr(rest, ' ') + 1)
    FROM split WHERE rest <> '')
INSERT INTO title_words SELECT name, catalog_id, word FROM split WHERE word <> '';
INSERT INTO search_index_ids (name) SELECT DISTINCT name FROM title_words;
INSERT INTO search_index_words (word) SELECT DISTINCT word FROM title_words;
INSERT INTO search_index (index_id, word_id, language_id, catalog_id)
    SELECT DISTINCT I.id, W.id, (SELECT id FROM languages WHERE code = 'en'), T.catalog_id
    FROM title_words T JOIN search_index_ids I ON I.name = T.name JOIN search_index_words W ON W.word = T.word;
DROP TABLE title_words;
