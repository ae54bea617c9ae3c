-- The tables and columns that this project's raw SQL names, created in H2 (the DB stand-in)
-- when it first opens. One statement a table, each ending with a semicolon.

-- helper/RouteHelper
CREATE TABLE t_pdm_route (fid BIGINT PRIMARY KEY);
