-- The tables of the two demo listeners (test/TestBeanListner, test/TestDataListner).
CREATE DATABASE IF NOT EXISTS basemdm;
CREATE TABLE IF NOT EXISTS basemdm.test (
    id          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(64),
    create_time DATETIME
);

CREATE DATABASE IF NOT EXISTS test;
CREATE TABLE IF NOT EXISTS test.demo_table (
    id          BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(64),
    create_time DATETIME
);
