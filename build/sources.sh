#!/usr/bin/env bash
# Copies src/main/java into target/src-included, leaving out the files listed in the exclusion list
# (one path per line, relative to src/main/java; '#' comments). "none" as the list builds every file.
set -euo pipefail
BASE=$(cd "${1:?usage: sources.sh <basedir> <list|none>}" && pwd); LIST=${2:-none}
OUT=$BASE/target/src-included
rm -rf "$OUT"; mkdir -p "$OUT"; cp -r "$BASE/src/main/java/." "$OUT/"
n=0
if [ "$LIST" != none ] && [ -f "$LIST" ]; then
  while read -r f; do
    f=${f%%#*}; f=${f//[[:space:]]/}
    if [ -n "$f" ]; then rm -f "$OUT/$f"; n=$((n + 1)); fi
  done < "$LIST"
fi
echo "sources.sh: $(find "$OUT" -name '*.kt' -o -name '*.java' | wc -l) sources, $n left out"
