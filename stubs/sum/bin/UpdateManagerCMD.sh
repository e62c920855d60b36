#!/bin/sh
# Stand-in for SUM's command-line script bin/UpdateManagerCMD.sh (Software AG Update Manager, a host
# program that cannot be had here). It is not SUM: it prints the arguments it was given and exits 0,
# or exits 1 when one of them equals a word of the environment variable SUM_FAIL.
echo "UpdateManagerCMD.sh $*"
for arg in "$@"; do
    for fail in $SUM_FAIL; do
        [ "$arg" = "$fail" ] && exit 1
    done
done
exit 0
