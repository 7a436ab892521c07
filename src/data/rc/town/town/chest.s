# The chest in the house: opens once, gives a pistol and money, and remembers it in label 1.
func touch
  if event.isBoxClose(1) goto open
  map.setControl(true)
  end
open:
  map.openBox(1)
  map.addGoods(1, 2, 1, true)
  main.addMoney(100)
  event.setLabel(1, 1)
  map.setControl(true)
