# Oven (option button): get | set <mode>; the mode is kept in state/oven.
if [ "$1" = set ]; then
    case "$2" in
        Off|Bake|Grill) echo "$2" > state/oven ;;
        *) echo "[[[ReturnError:No oven mode $2]]]"; return ;;
    esac
fi
echo "[[[ReturnOK:$(cat state/oven)]]]"
