# Lamp (onoff button): on | off | get. The app sources it in the home; the state (1 on, 0 off)
# is kept in state/lamp.
case "$1" in
    on) echo 1 > state/lamp ;;
    off) echo 0 > state/lamp ;;
esac
echo "[[[ReturnOK:$(cat state/lamp)]]]"
