# Volume (percentage and slider buttons): get | set <0-100>; the level is kept in state/volume.
if [ "$1" = set ]; then
    case "$2" in
        ''|*[!0-9]*) echo "[[[ReturnError:Not a volume level $2]]]"; return ;;
    esac
    echo "$2" > state/volume
fi
echo "[[[ReturnOK:$(cat state/volume)]]]"
