#!/usr/bin/env bash
# Builds the jar and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B package
