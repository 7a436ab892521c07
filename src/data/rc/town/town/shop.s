# The shop keeper (an object of the map). enterShop(kind, first, last) sells rows first to last of
# the table of a kind (0 hero items, 1 hero equipment, 2 tank items, 3 tank equipment); saleGoods()
# buys the bag's goods. The first visit gives the shop's mission, later visits update it.
func main
  initKSpriteX("/role/hero2.sprite", "/role/hero2.png")
  addToMap()

func touch
  map.say(0, "欢迎光临！道具、装备都有，旧东西也收。", -1, 0)
  v = event.getLabel(300)
  if v == 1 goto known
  event.setLabel(300, 1)
  main.appendMission(1, "商店", "镇上的商店卖道具和装备，也收购旧东西。")
  goto shop
known:
  main.updataMission(1, "商店", "买过东西了。有钱时再来看看新货。")
shop:
  main.toSelect("买道具,买装备,买战车道具,卖东西")
  n = main.getSelect()
  if n == 1 goto equipment
  if n == 2 goto tank
  if n == 3 goto sale
  map.enterShop(0, 0, 2)
  end
equipment:
  map.enterShop(1, 0, 3)
  end
tank:
  map.enterShop(2, 0, 1)
  end
sale:
  map.saleGoods()
