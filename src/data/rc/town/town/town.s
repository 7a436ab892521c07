# The town's map script: its people, its chest and the way west. A loaded game runs it again.
func main
  map.addNpc(1, "/map/town/elder.s", 11, 12)
  map.addNpc(2, "/map/town/guide.s", 16, 10)
  map.addNpc(3, "/map/town/fighter.s", 22, 18)
  map.addBox(1, "/map/town/chest.s", 5, 6)
  map.addScriptTile("/map/town/west.s", 28, 20)
  main.showMap()
  map.setControl(true)
  temp.returnScript()
