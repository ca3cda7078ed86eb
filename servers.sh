#!/usr/bin/env bash
# Installs (apt-get) and starts the two servers the service and its tests use, on this machine:
# MariaDB, standing in for MySQL, with its binary log in ROW format, server id 1, on 127.0.0.1:3306,
# and Redis on 127.0.0.1:6379. Creates the user of application.yml and the demo tables.
# Run as root; running it again while they run does no harm.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi
cat > /etc/mysql/mariadb.conf.d/60-binlog.cnf <<'CNF'
[mysqld]
log-bin=mysql-bin
binlog_format=ROW
server-id=1
bind-address=127.0.0.1
port=3306
CNF
if [ "$(mysql -N -e 'SELECT @@log_bin' 2>/dev/null)" != 1 ]; then
    service mariadb restart
fi
redis-cli ping >/dev/null 2>&1 || service redis-server start
mysql <<'SQL'
CREATE USER IF NOT EXISTS 'binlog'@'%' IDENTIFIED BY 'binlog';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'binlog'@'%';
GRANT ALL ON test.* TO 'binlog'@'%';
GRANT ALL ON basemdm.* TO 'binlog'@'%';
SQL
mysql < src/main/resources/demo-tables.sql
