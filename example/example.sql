-- The ODPS stand-in keeps its warehouse in a folder: endPoint target/warehouse, project demo.
CREATE CATALOG odps WITH ('type' = 'odps', 'endPoint' = 'target/warehouse', 'project' = 'demo',
  'accessId' = 'any', 'accessKey' = 'any');
USE CATALOG odps;
DROP TABLE IF EXISTS orders;
DROP TABLE IF EXISTS users;
CREATE TABLE orders (id BIGINT, user_id BIGINT, amount DOUBLE, ds STRING) PARTITIONED BY (ds);
CREATE TABLE users (id BIGINT, name STRING);
INSERT INTO orders VALUES (1, 10, 2.5, '20240101'), (2, 11, 4.0, '20240101'), (3, 10, 1.5, '20240102');
INSERT INTO users VALUES (10, 'ann'), (11, 'bob');
-- catalog tables carry only the connection: a hint asks for the bounded (new API) read
SELECT * FROM orders /*+ OPTIONS('useNewApi' = 'true') */;

-- lookup join: each order with its user
SELECT o.id, u.name, o.amount
FROM (SELECT *, PROCTIME() AS pt FROM orders /*+ OPTIONS('useNewApi' = 'true') */) AS o
JOIN users /*+ OPTIONS('useNewApi' = 'true') */ FOR SYSTEM_TIME AS OF o.pt AS u ON o.user_id = u.id;

-- the same data through a 'connector' = 'odps' table in Flink's default catalog, one partition
USE CATALOG default_catalog;
CREATE TABLE day_orders (id BIGINT, user_id BIGINT, amount DOUBLE, ds STRING) PARTITIONED BY (ds) WITH (
  'connector' = 'odps', 'endPoint' = 'target/warehouse', 'project' = 'demo', 'tableName' = 'orders', 'useNewApi' = 'true',
  'accessId' = 'any', 'accessKey' = 'any');
SELECT * FROM day_orders WHERE ds = '20240102';
