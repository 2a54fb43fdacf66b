# Make coffee (action button): logs its steps, then counts the cup in state/coffee.
echo "[[[LogMessage:Grinding beans]]]"
echo "[[[LogMessage:Brewing]]]"
echo $(( $(cat state/coffee) + 1 )) > state/coffee
echo "[[[ReturnOK]]]"
