#!/bin/bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the database
# of src/main/resources/auth.properties (and its "_test" twin for the tests) with its user.
set -e
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" src/main/resources/auth.properties; }

if ! command -v mariadb-admin >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

db=$(prop jdbc.url | sed 's|.*/||; s|?.*||')
user=$(prop jdbc.username)
password=$(prop jdbc.password)
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` DEFAULT CHARSET utf8mb4;
CREATE DATABASE IF NOT EXISTS \`${db}_test\` DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`${db}_test\`.* TO '$user'@'localhost';
SQL
echo "MariaDB is up with the databases $db and ${db}_test"
