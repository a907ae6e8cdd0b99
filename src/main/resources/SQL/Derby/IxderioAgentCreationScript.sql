-- Tables of the product database, run once when the database is created.

-- Name/value properties: the schema version (equal to db.schema of product_info.properties).
-- Every pooled connection's staleness check reads this table.
CREATE TABLE properties (name VARCHAR(128) NOT NULL PRIMARY KEY, value VARCHAR(1024));
INSERT INTO properties VALUES ('db.schema', '7.2.0');
