# The shop keeper (an object of the map). enterShop(kind, first, last) sells rows first to last of
# the table of a kind (0 hero items, 1 hero equipment, 2 tank items, 3 tank equipment); saleGoods()
# buys the bag's goods. The map gets the keys back when the shop closes.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  faceToPlayer()
  map.say(0, "欢迎光临！道具、装备都有，旧东西也收。", -1, 0)
  main.toSelect("买道具,买装备,买战车道具,卖东西,不买了")
  n = main.getSelect()
  if n == 1 goto equipment
  if n == 2 goto tank
  if n == 3 goto sale
  if n == 4 goto done
  map.enterShop(0, 0, 2)
  goto done
equipment:
  map.enterShop(1, 0, 3)
  goto done
tank:
  map.enterShop(2, 0, 1)
  goto done
sale:
  map.saleGoods()
done:
  map.setControl(true)
