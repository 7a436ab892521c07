# The battle tests' team and goods (archive /bt.rc).

# The mechanic (hero 101) and the heroes' bag: two first aid kits (rdaoju 1) and a grenade (2).
func main
  map.appendActor(101)
  map.addGoods(0, 1, 2, false)
  map.addGoods(0, 2, 1, false)

# A tank (chzhb 120) under the leader's feet at 14,12, which he gets into, and a repair kit for it.
func tank
  map.appendTkActor(120, 14, 12)
  map.upCar(0)
  map.addGoods(2, 1, 1, false)

# The veteran of src/data/rc/town/town/fighter.s, east of the leader.
func fighter
  map.addNpc(30, "/map/town/fighter.s", 15, 12)
