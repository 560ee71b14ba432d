#!/bin/bash
# Runs first in generate-sources (from maven-antrun-plugin): copies src/main/java into the staged source folder
# that kotlinc and javac compile, less the first-commit files listed in tools/not-built.txt (files that are not in
# the build yet; a line ending in / leaves out a whole folder).
# Usage: stage-sources.sh <project.basedir> <staged-src dir>
set -euo pipefail
BASE=$1
OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
n=0
while IFS= read -r line || [ -n "$line" ]; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -z "$line" ] && continue
  if [ -e "$OUT/$line" ]; then rm -rf "${OUT:?}/$line"; n=$((n+1)); fi
done < "$BASE/tools/not-built.txt"
echo "stage-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files staged, $n entries of not-built.txt left out"
