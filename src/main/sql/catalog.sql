-- Shop catalog (assets/catalog.effortixdb), named by the cart page's file_items_db. Built with: sqlite3 catalog.effortixdb < catalog.sql
-- Tables as cart.CartItemsDBHelper reads them: one currencies row per currency code, and per item a
-- price_<code> (unit price) and tax_<code> (tax per unit) column for every code. name and unit are
-- string ids of the language databases; page is the page the cart opens for the item; country_tax_id
-- picks the tax category of the customer's country (countries.json).
-- Keep ids, prices, taxes and country_tax_id equal to stubs/server/data/catalog.json.
-- user_version 1 = CartItemsDBHelper.DATABASE_VERSION, so the helper opens the file as it is.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE `currencies` (`currency` VARCHAR PRIMARY KEY);
CREATE TABLE `items` (`id` VARCHAR PRIMARY KEY, `ean` VARCHAR, `custom_id` VARCHAR, `name` VARCHAR, `icon` VARCHAR,
	`page` VARCHAR, `unit` VARCHAR, `country_tax_id` VARCHAR,
	`price_EUR` REAL, `price_USD` REAL, `tax_EUR` REAL, `tax_USD` REAL);

BEGIN TRANSACTION;

INSERT INTO `currencies` (`currency`) VALUES ('EUR'), ('USD');

INSERT INTO `items` (`id`, `ean`, `custom_id`, `name`, `icon`, `page`, `unit`, `country_tax_id`,
	`price_EUR`, `price_USD`, `tax_EUR`, `tax_USD`) VALUES
('coffee', '4000000000011', 'C-01', 'cart_item_coffee', NULL, 'shop.json', 'cart_unit_cup', 'food', 2.5, 2.7, 0.5, 0.55),
('mug', '4000000000028', 'M-01', 'cart_item_mug', NULL, 'shop.json', 'cart_unit_piece', 'goods', 8.0, 8.6, 1.6, 1.75);

COMMIT;
