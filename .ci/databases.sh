#!/bin/bash
# Starts the MariaDB and PostgreSQL servers of this machine for the database tests (no systemd in
# CI) and gives both a login "josf" with password "josf" that may create databases. Idempotent.
set -euo pipefail
service mariadb status > /dev/null 2>&1 || service mariadb start
service postgresql status > /dev/null 2>&1 || service postgresql start
mariadb -u root -e "CREATE USER IF NOT EXISTS 'josf'@'localhost' IDENTIFIED BY 'josf';
  CREATE USER IF NOT EXISTS 'josf'@'127.0.0.1' IDENTIFIED BY 'josf';
  GRANT ALL PRIVILEGES ON *.* TO 'josf'@'localhost'; GRANT ALL PRIVILEGES ON *.* TO 'josf'@'127.0.0.1';"
su postgres -c "psql -q -v ON_ERROR_STOP=1 -c \"DO \\\$\\\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'josf') THEN CREATE ROLE josf LOGIN CREATEDB PASSWORD 'josf'; END IF; END \\\$\\\$;\""
