# Team and service calls for TeamTest, through the real handlers ("map" MapScene, "main" BeginMidlet);
# record() goes to the test's own callback.
func out
  map.downCar(1)

func kill
  main.killSoldier(101)

func park
  map.downAllCar()
  map.cutTow()
  map.moveTKTo("town", 20, 10)
  map.setActorTo(0, 20, 10)
  map.setActorTo(1, 21, 11)

func up0
  map.upCar(0)

func up1
  map.setActorTo(1, 21, 10)
  map.upCar(1)

func down1
  map.downCar(1)

func down0
  map.downCar(0)

func costs
  record(main.getCostMoney(1))
  record(main.getCostMoney(0))

func tank
  map.setActorTo(0, 10, 12)
  map.appendTkActor(121, 10, 12)
  map.upCar(0)

func sell
  map.delNpc(2, 120)

func join
  map.downCar(1)
  map.appendActor(101)
  map.upCar(2)

func leave
  map.delNpc(1, 101)

func actor
  initActor(0, "hunter", 0, 1, 5, 5, 10, 100)
  addActor()
  addActor()

func grenades
  record(map.getGoodsNum(0, 2))
