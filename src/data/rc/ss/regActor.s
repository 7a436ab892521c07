# Registers the heroes and tanks the game can put in the team.
func main
  regActorTotal(0)
  regTkActorTotal(0)
