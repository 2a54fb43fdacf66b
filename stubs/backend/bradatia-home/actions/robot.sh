# Robot (keypad and textfield buttons): up | down | left | right move it one step, enter sends it
# home, get tells where it is; its position "x y" is kept in state/robot.
read -r robot_x robot_y < state/robot
case "$1" in
    up) robot_y=$((robot_y + 1)) ;;
    down) robot_y=$((robot_y - 1)) ;;
    left) robot_x=$((robot_x - 1)) ;;
    right) robot_x=$((robot_x + 1)) ;;
    enter) robot_x=0 robot_y=0 ;;
    get) ;;
    *) echo "[[[ReturnError:No robot command $1]]]"; return ;;
esac
echo "$robot_x $robot_y" > state/robot
echo "[[[ReturnOK:x $robot_x y $robot_y]]]"
