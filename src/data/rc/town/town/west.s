# The trigger tile at the town's south-east corner: fade out, go to the field, fade in.
func main
  main.toEffect(1)
  main.whiteScreen(4)
  map.loadMap("/map/field/field.ini")
  temp.loadMapScript("/map/field/field.s")
  map.setPlayerTo(1, 10)
  map.linkTeamPos()
  main.toEffect(2)
  map.showMapName("田野", 40)
  map.setMapShow()
  map.setControl(true)
