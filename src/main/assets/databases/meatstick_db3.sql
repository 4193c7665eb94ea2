-- The meat database that MeatDatabaseHelper opens (assets/databases/meatstick_db3.db).
-- Rebuild: rm -f meatstick_db3.db && sqlite3 meatstick_db3.db < meatstick_db3.sql
-- Temperatures are in °F (-1 = no recommendation), times in minutes, sizes in the cut's
-- check_table unit (0 lb, 1 oz, 2 inches; -1 = no size bands).
-- cook_type_no: 0 Oven, 1 Grill, 2 Smoke. Serial numbers follow the app's meat icons:
-- beef 1-21, poultry 22-47, pork 48-62, lamb 63-73, fish 74-85.
-- doneness_no indexes the doneness arrays: 0 Rare, 1 Medium Rare, 2 Medium, 3 Medium Well / Juicy,
-- 4 Well Done / Done. A cut with several levels must offer the level the app selects first:
-- 4 for poultry (serials 22-47), 2 for the others.

CREATE TABLE meat_index (serialNo INTEGER, meat_type TEXT, cook_type_no INTEGER, meat_cut TEXT);
CREATE TABLE internal_temp (serialNo INTEGER, doneness_no INTEGER, min_temp INTEGER, max_temp INTEGER);
CREATE TABLE oven_temp (serialNo INTEGER, min_oven INTEGER, max_oven INTEGER);
CREATE TABLE roasting_time (serialNo INTEGER, min_size NUMERIC, max_size NUMERIC, doneness_no INTEGER,
                            min_time INTEGER, max_time INTEGER);
CREATE TABLE check_table (serialNo INTEGER, time_per_pound INTEGER, time_for_each_side INTEGER, unit_type INTEGER);

INSERT INTO meat_index VALUES
  (1, 'Beef', 1, 'Ribeye Steak'), (2, 'Beef', 1, 'Sirloin Steak'), (3, 'Beef', 1, 'Burger'),
  (4, 'Beef', 0, 'Prime Rib'), (5, 'Beef', 0, 'Tenderloin Roast'),
  (6, 'Beef', 2, 'Brisket'), (7, 'Beef', 2, 'Beef Ribs'),
  (22, 'Poultry', 1, 'Chicken Breast'), (23, 'Poultry', 1, 'Chicken Wings'),
  (24, 'Poultry', 0, 'Whole Chicken'), (25, 'Poultry', 0, 'Whole Turkey'),
  (26, 'Poultry', 2, 'Whole Chicken'), (27, 'Poultry', 2, 'Turkey Breast'),
  (48, 'Pork', 1, 'Pork Chop'), (49, 'Pork', 1, 'Sausage'), (50, 'Pork', 0, 'Pork Loin Roast'),
  (51, 'Pork', 2, 'Pork Shoulder'), (52, 'Pork', 2, 'Spare Ribs'),
  (63, 'Lamb', 1, 'Lamb Chop'), (64, 'Lamb', 0, 'Leg of Lamb'), (65, 'Lamb', 2, 'Lamb Shoulder'),
  (74, 'Fish', 1, 'Salmon Fillet'), (75, 'Fish', 0, 'Whole Fish'), (76, 'Fish', 2, 'Salmon Fillet');

-- Beef and lamb steaks and roasts offer all five levels.
CREATE TEMP TABLE levels (doneness_no INTEGER, min_temp INTEGER, max_temp INTEGER);
INSERT INTO levels VALUES (0, 120, 125), (1, 130, 135), (2, 140, 145), (3, 150, 155), (4, 160, 165);
INSERT INTO internal_temp SELECT serialNo, doneness_no, min_temp, max_temp FROM meat_index, levels
  WHERE serialNo IN (1, 2, 4, 5, 63, 64) ORDER BY serialNo, doneness_no;
INSERT INTO internal_temp VALUES
  (3, 2, 140, 145), (3, 3, 150, 155), (3, 4, 160, 165), (6, 4, 195, 205), (7, 4, 200, 205),
  (22, 3, 155, 160), (22, 4, 160, 165), (23, 4, 170, 180), (24, 4, 160, 165), (25, 4, 160, 165),
  (26, 4, 160, 165), (27, 3, 155, 160), (27, 4, 160, 165),
  (48, 2, 145, 150), (48, 3, 150, 155), (48, 4, 155, 160), (49, 4, 155, 160),
  (50, 2, 145, 150), (50, 3, 150, 155), (50, 4, 155, 160), (51, 4, 195, 205), (52, 4, 190, 200),
  (65, 4, 190, 200), (74, 2, 125, 130), (74, 4, 140, 145), (75, 4, 140, 145), (76, 4, 140, 145);

INSERT INTO oven_temp VALUES
  (1, 450, 500), (2, 450, 500), (3, 400, 450), (4, 325, 350), (5, 400, 425), (6, 225, 250), (7, 250, 275),
  (22, 400, 450), (23, 375, 400), (24, 375, 400), (25, 325, 350), (26, 250, 275), (27, 225, 250),
  (48, 400, 450), (49, 350, 400), (50, 350, 375), (51, 225, 250), (52, 225, 250),
  (63, 450, 500), (64, 325, 350), (65, 250, 275), (74, 400, 450), (75, 400, 425), (76, 175, 200);

-- Cook time of each cut, per size band; every doneness level adds 2 minutes to both ends.
-- Ribeye and salmon fillets: minutes per side by thickness. Prime rib: minutes per pound.
-- Whole chicken and turkey roasts: minutes by weight band. Others: minutes for the whole cook.
CREATE TEMP TABLE cut_times (serialNo INTEGER, min_size NUMERIC, max_size NUMERIC, min_time INTEGER, max_time INTEGER);
INSERT INTO cut_times VALUES
  (1, 1, 1, 4, 5), (1, 1.5, 1.5, 5, 6), (1, 2, 2, 7, 8), (2, -1, -1, 8, 12), (3, -1, -1, 8, 10),
  (4, -1, -1, 13, 15), (5, -1, -1, 35, 45), (6, -1, -1, 600, 720), (7, -1, -1, 360, 420),
  (22, -1, -1, 12, 16), (23, -1, -1, 20, 25), (24, 3, 4, 75, 90), (24, 4, 5, 90, 105), (24, 5, 6, 105, 120),
  (25, 10, 14, 165, 195), (25, 14, 18, 195, 225), (25, 18, 22, 225, 255), (26, -1, -1, 180, 240), (27, -1, -1, 150, 200),
  (48, -1, -1, 10, 14), (49, -1, -1, 15, 20), (50, -1, -1, 60, 80), (51, -1, -1, 540, 660), (52, -1, -1, 300, 360),
  (63, -1, -1, 6, 10), (64, -1, -1, 90, 120), (65, -1, -1, 360, 420),
  (74, 1, 1, 3, 4), (74, 2, 2, 5, 6), (75, -1, -1, 20, 30), (76, -1, -1, 120, 180);
INSERT INTO roasting_time
  SELECT c.serialNo, c.min_size, c.max_size, i.doneness_no, c.min_time + 2 * i.doneness_no, c.max_time + 2 * i.doneness_no
  FROM cut_times c JOIN internal_temp i ON i.serialNo = c.serialNo ORDER BY c.rowid, i.doneness_no;

INSERT INTO check_table SELECT serialNo, 0, 0, 0 FROM meat_index;
UPDATE check_table SET time_for_each_side = 1, unit_type = 2 WHERE serialNo IN (1, 74);
UPDATE check_table SET time_per_pound = 1 WHERE serialNo = 4;
