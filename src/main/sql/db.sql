-- Schema of the bundled database file (assets/db.sqlite3); the build makes that file from this one.
CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE product_sizes (id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, edge_left INTEGER, edge_right INTEGER, edge_bottom INTEGER, edge_top INTEGER);
CREATE TABLE holes (id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, x INTEGER, y INTEGER, mirror_group INTEGER);
CREATE TABLE leds (id INTEGER PRIMARY KEY, product_size_id INTEGER, hole_id INTEGER, position INTEGER);
CREATE TABLE products_angles (product_id INTEGER, angle INTEGER, PRIMARY KEY (product_id, angle));
CREATE TABLE layouts (id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT);
CREATE TABLE product_sizes_layouts_sets (id INTEGER PRIMARY KEY, product_size_id INTEGER, layout_id INTEGER, set_id INTEGER, image_filename TEXT);
CREATE TABLE sets (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE placements (id INTEGER PRIMARY KEY, layout_id INTEGER, hole_id INTEGER, set_id INTEGER, default_placement_role_id INTEGER);
CREATE TABLE placement_roles (id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, led_color TEXT);
CREATE TABLE climbs (uuid TEXT PRIMARY KEY, layout_id INTEGER, setter_id INTEGER, name TEXT, frames TEXT);
CREATE TABLE climb_stats (climb_uuid TEXT, angle INTEGER, ascensionist_count INTEGER, PRIMARY KEY (climb_uuid, angle));
CREATE TABLE beta_links (climb_uuid TEXT, link TEXT, PRIMARY KEY (climb_uuid, link));
CREATE TABLE attempts (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE kits (serial_number TEXT PRIMARY KEY, name TEXT);
CREATE TABLE users (id INTEGER PRIMARY KEY, username TEXT, auto_disconnect_interval INTEGER);
-- is_synced: the row is the central server's; is_rejected: the central server refused it, so it is not sent again.
CREATE TABLE walls (uuid TEXT PRIMARY KEY, user_id INTEGER, name TEXT, layout_id INTEGER, product_size_id INTEGER, hold_set_ids TEXT, serial_number TEXT, is_synced INTEGER NOT NULL DEFAULT 0, is_rejected INTEGER NOT NULL DEFAULT 0);
CREATE TABLE wall_expungements (wall_uuid TEXT PRIMARY KEY, is_synced INTEGER NOT NULL DEFAULT 0, is_rejected INTEGER NOT NULL DEFAULT 0);
CREATE TABLE ascents (uuid TEXT PRIMARY KEY, climb_uuid TEXT, user_id INTEGER, angle INTEGER, attempt_id INTEGER, is_rejected INTEGER NOT NULL DEFAULT 0);
CREATE TABLE bids (uuid TEXT PRIMARY KEY, climb_uuid TEXT, user_id INTEGER, angle INTEGER, bid_count INTEGER);
CREATE TABLE tags (entity_uuid TEXT, name TEXT, PRIMARY KEY (entity_uuid, name));
CREATE TABLE circuits (uuid TEXT PRIMARY KEY, user_id INTEGER, name TEXT);
CREATE TABLE shared_syncs (table_name TEXT PRIMARY KEY, last_synchronized_at TEXT);
CREATE TABLE user_syncs (user_id INTEGER, table_name TEXT, last_synchronized_at TEXT, PRIMARY KEY (user_id, table_name));
CREATE TABLE exhibits (id INTEGER PRIMARY KEY AUTOINCREMENT, climb_uuid TEXT, serial_number TEXT, created_at TEXT);
